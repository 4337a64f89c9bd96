/*
 * Plain holder of per-entry display settings: text index, visibility, actor placement flags,
 * mirroring, anchor, count, offset, bounds and sprite frame. It has only getters and setters and
 * no logic linking the fields.
 */
package veldator.template;

public final class InputState {

    private int textIndex = 0;
    private boolean hidden;
    private boolean deactivateActor = false;
    private boolean placeActor = false;
    private boolean mirrored;
    /**
     * -1 is the starting value before any anchor is set.
     */
    private int anchor = -1;
    private int count = 0;
    private int offset = 0;
    private int maximum;
    /**
     * Starts at -1 until a frame is assigned.
     */
    private int spriteFrame = -1;
    /**
     * It has a getter but no setter here, and no code in this class assigns it.
     */
    private int minimum;

    /**
     * hidden is set to false explicitly, and the other flags keep their field initial values.
     */
    public InputState() {
        this.hidden = false;
    }

    public final int getTextIndex() {
        return textIndex;
    }

    public final void setTextIndex(int textIndex) {
        this.textIndex = textIndex;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final boolean isDeactivateActor() {
        return deactivateActor;
    }

    public final void setDeactivateActor(boolean deactivateActor) {
        this.deactivateActor = deactivateActor;
    }

    public final boolean isPlaceActor() {
        return placeActor;
    }

    public final void setPlaceActor(boolean placeActor) {
        this.placeActor = placeActor;
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final int getAnchor() {
        return anchor;
    }

    /**
     * Stored as given with no range check, and the same holds for every setter in this class.
     */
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

    public final int getSpriteFrame() {
        return spriteFrame;
    }

    public final void setSpriteFrame(int spriteFrame) {
        this.spriteFrame = spriteFrame;
    }

    public final int getMinimum() {
        return minimum;
    }

}
