package controllers;

// TEMPORARY compile skeleton: replaced by the real controller.
public class VerifyAppsController {
	public void setPath(String path) {
	}
}
