// Stand-in of the host platform class kd.bos.message.channel.cache.MsgServiceCache, written from this project's callers.
package kd.bos.message.channel.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The message channels (mail server, SMS gateway ...) are the enabled rows of msg_channel. */
public final class MsgServiceCache {
    private MsgServiceCache() {
    }

    /** The enabled channel with that number, or null. */
    public static MsgChannelInfo getMsgChannel(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("msg_channel", "number,name",
            new QFilter[] {new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
        if (row == null) {
            return null;
        }
        MsgChannelInfo info = new MsgChannelInfo();
        info.setNumber(row.getString("number"));
        info.setName(row.getString("name"));
        return info;
    }
}
