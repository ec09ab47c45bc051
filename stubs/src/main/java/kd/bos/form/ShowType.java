// Stand-in for the host runtime's ShowType: how a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
