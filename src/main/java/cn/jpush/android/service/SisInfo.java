package cn.jpush.android.service;

/*
 * What the SIS lookup answered: the push server to connect to.
 */
public class SisInfo {
    private static volatile SisInfo current;
    public final String host;
    public final int port;

    public SisInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    // makes this the push server that connections go to, also when a later lookup fails
    public void configure() {
        current = this;
    }

    public static SisInfo getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
