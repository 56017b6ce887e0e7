// Stand-in of the host platform class kd.bos.message.channel.model.MsgChannelInfo, written from this project's callers.
package kd.bos.message.channel.model;

public class MsgChannelInfo {
    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
