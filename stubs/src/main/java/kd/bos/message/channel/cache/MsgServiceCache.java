// Stand-in of the host platform class kd.bos.message.channel.cache.MsgServiceCache, written from this project's callers.
package kd.bos.message.channel.cache;

import kd.bos.message.channel.model.MsgChannelInfo;

/** No message channel (mail server, SMS gateway ...) is configured. */
public final class MsgServiceCache {
    private MsgServiceCache() {
    }

    public static MsgChannelInfo getMsgChannel(String number) {
        return null;
    }
}
