package com.normenia.xplimiter;

class FabricJobsTest extends JobsTest {
    @Override
    String server() {
        return StandInServer.FABRIC;
    }
}
