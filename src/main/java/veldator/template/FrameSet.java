/*
 * Plain holder pairing an InputState array with an actor id and actor type.
 */
package veldator.template;

public final class FrameSet{

	public InputState[] parts;
	public int actorId, actorType;
}
