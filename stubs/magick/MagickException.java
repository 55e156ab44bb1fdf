// Stand-in for JMagick's MagickException: an image could not be read or composed.
package magick;

public class MagickException extends Exception {
	public MagickException(String message) {
		super(message);
	}
}
