package controllers;

// TEMPORARY compile skeleton: replaced by the real controller.
public class SignAppsController {
	public void setPath(String path) {
	}
}
