package org.tortator.audio;

/**
 * This class represents a comment as a name and a value.
 */
public class Comment 
{
	/**
	 * These fields are set only by the constructor, and there are no setters.
	 */
	String name; 
	String value;

	/**
	 * Returns the name of the comment.
	 */
	public String getName ()
	{
		return name;
	}

	/** 
	 * Returns the value of the comment.
	 */
	public String getValue ()
	{
		return value;
	}

	/**
	 * Constructs a Comment with specified name and value
	 */
	public Comment (String sName, String sValue)
	{
		name = sName;
		value = sValue;
	}
}
