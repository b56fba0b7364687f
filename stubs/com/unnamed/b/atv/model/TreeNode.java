/*
 * Stand-in for the tree model of the AndroidTreeView library (com.unnamed.b.atv), which no
 * registry here serves: a node holding a value, its parent and children, its expanded and chosen
 * state, and the view holder that draws it. The invisible root is level 0, its children level 1.
 * BaseNodeViewHolder is the class the project's TocTreeItemHolder and IconTreeItemHolder extend.
 * Written from the project's callers (PdfViewerActivity's contents tree).
 */
package com.unnamed.b.atv.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNode {

    /** Called when a node's row is tapped, with the node and its value. */
    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    private final Object value;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean expanded;
    private boolean selected;
    private BaseNodeViewHolder<?> viewHolder;

    public TreeNode(Object value) {
        this.value = value;
    }

    /** A fresh invisible root to hang the top-level nodes on. */
    public static TreeNode root() {
        return new TreeNode(null);
    }

    /** Adds the child (moving it from any earlier parent) and returns this node. */
    public TreeNode addChild(TreeNode child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
        return this;
    }

    /** 0 for a root, 1 for its children, and so on. */
    public int getLevel() {
        int level = 0;
        for (TreeNode p = parent; p != null; p = p.parent) {
            level++;
        }
        return level;
    }

    public Object getValue() {
        return value;
    }

    public List<TreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    /** Whether the node is the chosen one (see AndroidTreeView.choiceNode). */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder<?> viewHolder) {
        this.viewHolder = viewHolder;
        if (viewHolder != null) {
            viewHolder.mNode = this;
        }
        return this;
    }

    public BaseNodeViewHolder<?> getViewHolder() {
        return viewHolder;
    }

    /**
     * Draws one node. A subclass makes the node's own row in createNodeView; the holder wraps it
     * with a container for the children's views. toggle is called when the node opens or closes.
     */
    public abstract static class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        protected AndroidTreeView tView;
        private View nodeView;
        private LinearLayout wrapper;
        private LinearLayout childrenContainer;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        /** Makes the row for the node; value is node.getValue(). */
        public abstract View createNodeView(TreeNode node, E value);

        /** Called with true when the node is expanded, false when it is collapsed. */
        public void toggle(boolean active) {
        }

        /**
         * The node's whole view: its row (made once through createNodeView) above the container
         * that holds its children's views.
         */
        @SuppressWarnings("unchecked")
        public View getView() {
            if (wrapper == null) {
                wrapper = new LinearLayout(context);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                nodeView = createNodeView(mNode, (E) (mNode != null ? mNode.getValue() : null));
                if (nodeView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) nodeView.getParent()).removeView(nodeView);
                }
                wrapper.addView(nodeView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                childrenContainer = new LinearLayout(context);
                childrenContainer.setOrientation(LinearLayout.VERTICAL);
                childrenContainer.setVisibility(View.GONE);
                wrapper.addView(childrenContainer, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return wrapper;
        }

        /** The row createNodeView made (null until getView has been called). */
        public View getNodeView() {
            return nodeView;
        }

        /** The container the children's views go into. */
        public ViewGroup getNodeItemsView() {
            getView();
            return childrenContainer;
        }

        public boolean isInitialized() {
            return wrapper != null;
        }

        public void setTreeView(AndroidTreeView treeView) {
            this.tView = treeView;
        }

        public AndroidTreeView getTreeView() {
            return tView;
        }
    }
}
