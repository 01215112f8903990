package gov.va.med.imaging.storage.cache.impl.sql.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The Region table; its row with RegionID 1 shows that the schema is present.
 */
@Entity
public class Region
{
	/**
	 * Only RegionID is mapped; any other Region columns are not read.
	 */
	@Id
	@Column(name="RegionID")
	private int regionID;
}
