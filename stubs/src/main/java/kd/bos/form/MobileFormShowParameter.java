// Stand-in of the host platform class kd.bos.form.MobileFormShowParameter, written from this project's callers.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private boolean sendToClient;

    public boolean isSendToClient() {
        return sendToClient;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }
}
