package com.normenia.xplimiter;

class NeoForgeJobsTest extends JobsTest {
    @Override
    String server() {
        return StandInServer.NEOFORGE;
    }
}
