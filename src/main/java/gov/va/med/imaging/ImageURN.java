package gov.va.med.imaging;

import gov.va.med.GlobalArtifactIdentifier;
import gov.va.med.SERIALIZATION_FORMAT;

/**
 * The URN of an image, e.g. urn:vaimage:664-46889534-46889349-1004110904V219939-MR:
 * the site number, the image id, the study id, the patient id and the modality.
 */
public class ImageURN implements GlobalArtifactIdentifier
{
	private final String siteNumber;
	private final String imageId;
	private final String studyId;
	private final String patientId;
	private final String modality;

	public ImageURN(String siteNumber, String imageId, String studyId, String patientId, String modality)
	{
		this.siteNumber = siteNumber;
		this.imageId = imageId;
		this.studyId = studyId;
		this.patientId = patientId;
		this.modality = modality;
	}

	/**
	 * RAW is the only form, so every format gives the same text.
	 */
	@Override
	public String toString(SERIALIZATION_FORMAT format)
	{
		// The format is not read. Fields join with hyphens in constructor order, so 664, 46889534,
		// 46889349, 1004110904V219939, MR gives URN_0's text; a null field prints as null.
		return "urn:vaimage:" + String.join("-", siteNumber, imageId, studyId, patientId, modality);
	}
}
