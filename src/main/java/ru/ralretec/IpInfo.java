package ru.ralretec;

/** A public address and its location ("" when unknown). */
public final class IpInfo {
    public final String ip;
    public final String location;

    public IpInfo(String ip, String location) {
        this.ip = ip;
        this.location = location;
    }
}
