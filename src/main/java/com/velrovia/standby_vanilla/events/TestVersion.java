package com.velrovia.standby_vanilla.events;

/**
 * Holder of the app version check events: Request carries the installed version name, Response
 * the backend's answer (true: up to date).
 */
public class TestVersion {

    public static class Request {
        private String _local;

        public Request(String local){
            this._local = local;
        }

        public String getLocal() {
            return _local;
        }
    }

    public static class Response {
        private boolean _result;

        public Response(boolean result){
            this._result = result;
        }

        public boolean getResult() {
            return _result;
        }
    }
}
