/*
 * Subclasses the scanner's capture screen without changing any of its behavior.
 */
package com.evdetor.controlrollapp3;

import com.journeyapps.barcodescanner.CaptureActivity;

public class MyCaptureActivity extends CaptureActivity  {
}
