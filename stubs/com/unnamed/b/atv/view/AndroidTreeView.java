/*
 * Stand-in for the AndroidTreeView library's tree view (com.unnamed.b.atv), which no registry here
 * serves: shows the root's children through their view holders in a vertical LinearLayout inside
 * a ScrollView. Tapping a node's row calls the click listener and opens or closes its children;
 * expandAll/collapseAll open or close every node; choiceNode marks a node's row as chosen (its
 * selected and activated states), dechoiceAll clears every mark. Written from the project's
 * callers (PdfViewerActivity's contents tree).
 */
package com.unnamed.b.atv.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import java.lang.reflect.Constructor;

public class AndroidTreeView {

    private final Context context;
    private final TreeNode root;
    private boolean animate;
    private Class<? extends TreeNode.BaseNodeViewHolder<?>> defaultViewHolder;
    private TreeNode.TreeNodeClickListener nodeClickListener;
    private ScrollView view;
    private LinearLayout rootContainer;

    public AndroidTreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    /** With true, rows fade in and out as nodes open and close. Set it before getView. */
    public void setDefaultAnimation(boolean animate) {
        this.animate = animate;
    }

    /**
     * The holder class for nodes without a holder of their own; it needs a constructor taking a
     * Context.
     */
    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder<?>> holderClass) {
        this.defaultViewHolder = holderClass;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        this.nodeClickListener = listener;
    }

    /** The scrolling view of the whole tree; made on the first call. */
    public View getView() {
        if (view == null) {
            view = new ScrollView(context);
            rootContainer = new LinearLayout(context);
            rootContainer.setOrientation(LinearLayout.VERTICAL);
            if (animate) {
                // This stub only fades rows in and out through a LayoutTransition, whereas the
                // library animates the height of the children's container as a node opens or
                // closes.
                rootContainer.setLayoutTransition(new LayoutTransition());
            }
            view.addView(rootContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (TreeNode child : root.getChildren()) {
                addNodeView(rootContainer, child);
            }
        }
        return view;
    }

    public void expandAll() {
        getView();
        for (TreeNode child : root.getChildren()) {
            expand(child, true);
        }
    }

    public void collapseAll() {
        for (TreeNode child : root.getChildren()) {
            collapse(child, true);
        }
    }

    public void expandNode(TreeNode node) {
        getView();
        expand(node, false);
    }

    public void collapseNode(TreeNode node) {
        collapse(node, false);
    }

    /** Clears the chosen mark from every node. */
    public void dechoiceAll() {
        for (TreeNode child : root.getChildren()) {
            dechoice(child);
        }
    }

    /** Marks (or unmarks) the node as chosen: its row gets the selected and activated states. */
    public void choiceNode(TreeNode node, boolean choice) {
        node.setSelected(choice);
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        if (holder != null && holder.getNodeView() != null) {
            holder.getNodeView().setSelected(choice);
            holder.getNodeView().setActivated(choice);
        }
    }

    // ----------------------------------------------------------------------------------------

    private void addNodeView(ViewGroup container, final TreeNode node) {
        TreeNode.BaseNodeViewHolder<?> holder = holderFor(node);
        View nodeWhole = holder.getView();
        if (nodeWhole.getParent() instanceof ViewGroup) {
            ((ViewGroup) nodeWhole.getParent()).removeView(nodeWhole);
        }
        container.addView(nodeWhole, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (animate) {
            holder.getNodeItemsView().setLayoutTransition(new LayoutTransition());
        }
        View row = holder.getNodeView();
        row.setSelected(node.isSelected());
        row.setActivated(node.isSelected());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nodeClickListener != null) {
                    nodeClickListener.onClick(node, node.getValue());
                }
                if (!node.getChildren().isEmpty()) {
                    if (node.isExpanded()) {
                        collapse(node, false);
                    } else {
                        expand(node, false);
                    }
                }
            }
        });
        if (node.isExpanded()) {
            node.setExpanded(false);
            expand(node, false);
        }
    }

    private TreeNode.BaseNodeViewHolder<?> holderFor(TreeNode node) {
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        if (holder == null) {
            holder = newDefaultHolder();
            node.setViewHolder(holder);
        }
        holder.setTreeView(this);
        return holder;
    }

    private TreeNode.BaseNodeViewHolder<?> newDefaultHolder() {
        if (defaultViewHolder != null) {
            try {
                // The holder is built through getDeclaredConstructor and setAccessible, so a
                // non-public (Context) constructor works in this stub, whereas the library looks
                // up only a public one.
                Constructor<? extends TreeNode.BaseNodeViewHolder<?>> ctor =
                        defaultViewHolder.getDeclaredConstructor(Context.class);
                ctor.setAccessible(true);
                return ctor.newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not create " + defaultViewHolder.getName()
                        + " with a (Context) constructor", e);
            }
        }
        return new TextHolder(context);
    }

    private void expand(TreeNode node, boolean includeSubnodes) {
        TreeNode.BaseNodeViewHolder<?> holder = holderFor(node);
        ViewGroup items = holder.getNodeItemsView();
        if (!node.isExpanded()) {
            if (items.getChildCount() == 0) {
                for (TreeNode child : node.getChildren()) {
                    addNodeView(items, child);
                }
            }
            node.setExpanded(true);
            items.setVisibility(node.getChildren().isEmpty() ? View.GONE : View.VISIBLE);
            holder.toggle(true);
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                expand(child, true);
            }
        }
    }

    private void collapse(TreeNode node, boolean includeSubnodes) {
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        if (node.isExpanded()) {
            node.setExpanded(false);
            if (holder != null && holder.isInitialized()) {
                holder.getNodeItemsView().setVisibility(View.GONE);
                holder.toggle(false);
            }
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                collapse(child, true);
            }
        }
    }

    private void dechoice(TreeNode node) {
        if (node.isSelected()) {
            choiceNode(node, false);
        }
        for (TreeNode child : node.getChildren()) {
            dechoice(child);
        }
    }

    /** Used when no holder class was given: the value's text, indented by level. */
    private static final class TextHolder extends TreeNode.BaseNodeViewHolder<Object> {
        TextHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, Object value) {
            TextView text = new TextView(context);
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (8 * density);
            text.setPadding(pad + (int) (16 * density) * Math.max(0, node.getLevel() - 1), pad,
                    pad, pad);
            text.setText(value == null ? "" : String.valueOf(value));
            return text;
        }
    }
}
