package veldator.template;

public final class InputState {

    private int selection = 0;
    private boolean dirty;
    private boolean enabled = false;
    private boolean visible = false;
    private boolean pressed;
    private int anchor = -1;
    private int count = 0;
    private int offset = 0;
    private int maximum;
    private int focusIndex = -1;
    private int minimum;

    public InputState() {
        this.dirty = false;
    }

    public final int getSelection() {
        return selection;
    }

    public final void setSelection(int selection) {
        this.selection = selection;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled1) {
        this.enabled = enabled1;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isPressed() {
        return pressed;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public final int getAnchor() {
        return anchor;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getCount() {
        return count;
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getMaximum() {
        return maximum;
    }

    public final void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    public final void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    public final int getMinimum() {
        return minimum;
    }

}
