package controllers;

// TEMPORARY compile skeleton: replaced by the real controller.
public class LocalUsersController {
	public void setPath(String path) {
	}
}
