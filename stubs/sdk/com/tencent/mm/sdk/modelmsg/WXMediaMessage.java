// Stand-in for the WeChat Open SDK class com.tencent.mm.sdk.modelmsg.WXMediaMessage (the shared message).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Empty here, while the SDK's IMediaObject declares methods, such as checkArgs, that media
     * objects implement.
     */
    public interface IMediaObject {
    }
}
