// Stand-in for the host runtime's ItemClickListener: clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent e);
}
