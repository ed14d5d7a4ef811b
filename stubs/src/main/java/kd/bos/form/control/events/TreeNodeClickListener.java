/* Stand-in for the Kingdee Cosmic platform: hears node clicks of a tree control. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent event);
}
