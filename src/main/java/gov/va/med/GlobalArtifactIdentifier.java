package gov.va.med;

/**
 * An identifier of an image or document that is unique across all sites.
 */
public interface GlobalArtifactIdentifier
{
	/**
	 * @param format the form of the text
	 * @return the identifier written in the given form
	 */
	public String toString(SERIALIZATION_FORMAT format);
}
