/*
 * Opens files as buffered input streams from one shared injectable instance.
 */
package com.bosch.kitchenexperience.droid.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
	@Inject
	public StreamFactory()
	{
	}

	/**
	 * Throws FileNotFoundException if the file cannot be opened; closing the returned stream also
	 * closes the file underneath.
	 */
	public InputStream createFileInputStream(File jsonFile) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(jsonFile));
	}
}
