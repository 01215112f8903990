package gov.va.med;

/**
 * The forms in which an artifact identifier can be written as text.
 */
public enum SERIALIZATION_FORMAT
{
	/**
	 * The identifier's plain text, as stored in the ImageLocation table.
	 */
	RAW
}
