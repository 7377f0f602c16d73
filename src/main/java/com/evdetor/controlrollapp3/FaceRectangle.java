/*
 * Holds a face box as corner coordinates x1, y1, x2, y2.
 */
package com.evdetor.controlrollapp3;

class FaceRectangle{
	public int x1;
	public int x2;
	public int y1;
	public int y2;
}
