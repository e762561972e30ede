package com.zalralor.constants;

/**
 * The app's sections; a section's name is also its screen class's simple name.
 */
public interface AppSections {
	String MAIN = "Main";
	/**
	 * DataAccess turns only this section's feed into a HomePhotosModel.
	 */
	String HOME = "Home";
}
