/*
 * Callbacks from a sliding locker control; reachPoint and releaseSlide report one of the POINT_
 * codes.
 */
package net.jaltatra.widget;

public interface OnLockerSelection {
	static final int POINT_NONE		= 0x00;
	static final int POINT_LEFT		= 0x01;
	static final int POINT_TOP		= 0x02;
	static final int POINT_RIGHT	= 0x03;
	static final int POINT_BOTTOM	= 0x04;
	abstract void startMoving();
	abstract void reachPoint(int position);
	abstract void releaseSlide(int position);
}
