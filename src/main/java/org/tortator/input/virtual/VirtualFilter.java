package org.tortator.input.virtual;

/**
 * A VirtualFilter is a filter that can be interposed between the WingMod keyboard and the output keyboard
 * to preprocess the character input.
 * 
 */
public interface VirtualFilter {
	/** 
	 * Sets the virtual keyboard. This method is always called once before processChar() is called,
	 * to ensure that the keyboard is known by the filter. If there are more than one keyboard, it
	 * is possile that this method is called more than once.
	 * 
	 * @param vk the virtual keyboard to which the output is forwarded
	 */
	void	setKeyboard(VirtualKeyboard vk);
 	
	/**
	 * Send a character to the filter. 
	 * 
	 * @param	chr		the character code to send. This is either a mutation, or a high position (see comments in VirtualKeyboard), or simple
	 * 					ASCII value (which is different than the Unicode value).
	 * @param	asciiVal	an ASCII value that is set when the character code is in ASCII range OR emulated UTF-8 range (see VirtualKeyboard).
	 * @return true if the character has been processed and shouldn't be forwarded to the output.
	 */
	boolean	processChar(int chr, char asciiVal);
	

	
	}
