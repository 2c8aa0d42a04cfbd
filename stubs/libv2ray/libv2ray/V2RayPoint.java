// Stand-in for libv2ray's xray core (Go, not served): it moves no traffic. It holds the config
// it was started with, reports whether it runs, and measures the delay to that config's server.
package libv2ray;

public final class V2RayPoint {
    private volatile String config;

    public void runLoop(String config) {
        this.config = config;
    }

    public void stopLoop() {
        config = null;
    }

    public boolean isRunning() {
        return config != null;
    }

    public long measureDelay() {
        String running = config;
        return running == null ? -1 : Libv2ray.measureOutboundDelay(running);
    }
}
