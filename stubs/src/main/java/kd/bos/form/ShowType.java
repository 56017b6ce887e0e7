// Stand-in of the host platform class kd.bos.form.ShowType, written from this project's callers.
package kd.bos.form;

public enum ShowType {
    Default, Modal, Floating, NewWindow, NewTabPage, MainNewTabPage, InContainer, InCurrentForm
}
