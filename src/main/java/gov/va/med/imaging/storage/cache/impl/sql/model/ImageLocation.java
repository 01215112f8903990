/*
 * JPA entity for one row of the ImageLocation table, recording where a cached image or document is
 * stored along with its region, URN, checksum, format, quality, size, storage site and entry time.
 * Static helpers use native SQL to choose keys: getAvailID finds the first free ID inside the
 * block reserved for a node, and both Add overloads build a row, assign it that ID and persist it
 * in their own transaction. Because the ID is picked before the insert, a failed commit is retried
 * with a fresh ID. Every static method is synchronized on the class, so inside one JVM an Add's
 * lookup and insert never interleave with another's.
 */
package gov.va.med.imaging.storage.cache.impl.sql.model;

import gov.va.med.GlobalArtifactIdentifier;
import gov.va.med.SERIALIZATION_FORMAT;
import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.storage.cache.impl.sql.SqlImageLocation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * The ImageLocation table holds the location and related information
 * of locally cached images and documents.
 *
 */

@Entity
@NamedQuery(name="ImageLocation.findAll", query="SELECT c FROM ImageLocation c")
public class ImageLocation implements Serializable{
	/**
	 * Version unique identifier
	 */
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger( ImageLocation.class );
	
	/**
	 * The key has no generation strategy, so it must be set before persisting; the Add methods
	 * take it from getAvailID.
	 */
	@Id
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@Column(name="FilePath")
	private String filepath;

	@Column(name="RegionID")
	private int regionID;

    /**
     * Both Add overloads write the identifier here in its RAW serialized form.
     */
    @Column(name="URN")
	private String urn;

	   /**
	    * The GlobalArtifactIdentifier overload of Add writes 0 here and in imageFormat.
	    */
	   @Column(name="ImageQuality")
	private int imageQuality;

	   @Column(name="ImageSize")
	private int imageSize;

	   @Column(name="ImageFormat")
	private int imageFormat;
	   
       @Column(name="ProvidedImageCheckSum")
       private String providedImageCheckSum; 

       @Column(name="StoragePassword")
       private String storagePassword; 
       
       @Column(name="StorageUsername")
       private String storageUsername; 

       
       @Column(name="StorageSiteNumber")
       private String storageSiteNumber; 
       
       /**
        * Add sets this to the time each attempt builds the row, just before its commit.
        */
       @Column(name="EnteredDate")
       private java.util.Date enteredDate;
       
	   public int getId() {
		return id;
	}

	   public void setId(int id) {
		this.id = id;
	}

	   public String getFilepath() {
		return filepath;
	}
	   public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	


	 public int getRegionID() {
		return regionID;
	}

	 public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	 public String getUrn() {
		return urn;
	}
	 public void setUrn(String urn) {
		this.urn = urn;
	}

	 public int getImageQuality() {
		return imageQuality;
	}

	 public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	 public int getImageSize() {
		return imageSize;
	}

	 public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	 public void setImageFormat(int imageFormat) {
		this.imageFormat = imageFormat;
	}

	 public int getImageFormat() {
		return imageFormat;
	}
	 
	 public void setProvidedImageCheckSum(String providedImageCheckSum) {
		this.providedImageCheckSum = providedImageCheckSum;
	}

	 public String getProvidedImageCheckSum() {
		return providedImageCheckSum;
	}
	  
	 public void setStoragePassword(String storagePassword) {
		this.storagePassword = storagePassword;
	}

	 public String getStoragePassword() {
		return storagePassword;
	}
	 
	 public void setStorageUsername(String storageUsername) {
		this.storageUsername = storageUsername;
	}

	 public String getStorageUsername() {
		return storageUsername;
	}
	 
	 
	 
	 public void setStorageSiteNumber(String storageSiteNumber) {
		this.storageSiteNumber = storageSiteNumber;
	 }

	 public String getStorageSiteNumber() {
		return storageSiteNumber;
	}

	public void setEnteredDate(Date date) {
		 this.enteredDate = date;
	 }

	public Date getEnteredDate() {
		return enteredDate;
	}

	/**
	   * Get the ID following the highest one in the database
	   */
	  public static synchronized int getLastID(EntityManager em) {
	    // Stays 1 when the table is empty and MAX(ID) is NULL; otherwise the result is the largest
	    // ID plus one, so a maximum of 41 gives 42.
	    int lastID = 1;
        Query qryGetLastId = em.createNativeQuery("SELECT TOP 1 MAX(ID) FROM ImageLocation");

        if (qryGetLastId.getSingleResult() != null) {
          lastID = (Integer) qryGetLastId.getSingleResult() + 1;
        }      

	    return lastID;
	  }
	  
	  /**
	   * Get the first unused ID in the block reserved for the given cvix node id.
	   * Each node gets a block of 100M keys starting at cvixNodeId * 100000000.
	   */
	  public static synchronized int getAvailID(EntityManager em, int cvixNodeId) { 
		  
		  // Keeps the block bounds within int only for cvixNodeId 0 to 20; node 2 gives the range
		  // 200000000 to 299999999.
		  int unusedID = cvixNodeId * 100000000;  
		  int maxUnusedID = unusedID + 99999999;
		
		  // Returns the lowest ID in the block whose successor is absent, plus one. With rows
		  // 200000000, 200000001 and 200000005 it yields 200000002, filling the gap before
		  // reaching past the block's highest ID. A block whose start is missing but that holds
		  // later rows never gets its start reused.
		  Query qryGetAvailId = em.createNativeQuery(
				  " SELECT TOP 1 T1.ID + 1  FROM ImageLocation T1 "+
				  " WHERE T1.ID BETWEEN "+unusedID+" AND "+ maxUnusedID +
				  "  AND     NOT EXISTS("+
				  "        SELECT *"+
				  "        FROM ImageLocation T2"+
				  "        WHERE T2.ID BETWEEN "+unusedID+" AND "+ maxUnusedID +
				  "        AND T2.ID = T1.ID + 1) "+
				  " ORDER BY T1.ID ");

		  List<?> results = qryGetAvailId.getResultList();

		  // An empty list means the block has no rows yet, so its first ID, the block start, is
		  // returned.
		  if (!results.isEmpty())
			  unusedID = (Integer) results.get(0);
		
		  return unusedID;
	  }
	  
	  /**
		 * Add the provided values of the ImageLocation to the ImageLocation table
		 * 
		 * @param em
		 * @param regionID
		 * @param urn
		 * @param storageSiteNumber
		 * @param filePath
		 * @param providedImageCheckSum
		 * @param imageFormat
		 * @param imageQuality
		 * @param imageSize
		 */
	  public static synchronized void Add(EntityManager em,int regionID, ImageURN urn,String storageSiteNumber,String filePath,String providedImageCheckSum,int imageFormat,int imageQuality, int imageSize) throws Exception { 
	  
			// Read once per call; only the ID is recomputed on each attempt.
			int cvixNodeId= SqlImageLocation.getCvixNodeId();

			// Up to ten attempts, each getting a fresh ID, so a collision with another writer can
			// be retried. After ten failures the method throws, with no row stored.
			for (int i=0; i < 10; i++) {

				ImageLocation imgLoc = new ImageLocation();
				// The ID is looked up again on every pass, so if another writer committed the same
				// ID and this commit failed, the next pass gets a new one.
				imgLoc.setId(getAvailID(em, cvixNodeId));
				imgLoc.setRegionID(regionID);
				imgLoc.setUrn(urn.toString(SERIALIZATION_FORMAT.RAW)); 
				imgLoc.setStorageSiteNumber(storageSiteNumber);
				imgLoc.setFilepath(filePath);
				imgLoc.setProvidedImageCheckSum(providedImageCheckSum);
				imgLoc.setImageQuality(imageQuality);
				imgLoc.setImageFormat(imageFormat);
				imgLoc.setImageSize(imageSize); 
				imgLoc.setEnteredDate(new Date()); 
				
				// Each attempt runs in its own transaction, and a successful commit ends the
				// method at once.
				EntityTransaction etx = em.getTransaction();
		        try {
		            etx.begin();
		            em.persist(imgLoc);
		            etx.commit();
		            return;
		        } catch (DataIntegrityViolationException dv) {
		        	// Rollback runs only while the transaction is still active, since a failed
		        	// commit may already have ended it.
		        	if (etx.isActive()) etx.rollback();
		        	logger.warn("DataIntegrityViolationException in ImageLocation Add - try("+i+"): "+dv.getMessage());
				} catch (Exception e) {
		        	if (etx.isActive()) etx.rollback();
		        	logger.warn("Exception in ImageLocation.Add - try("+i+"): " + e.getMessage());
		        }
		        
		        // One-second pause between attempts. An InterruptedException from the sleep leaves
		        // the method through its throws clause, ending the retries.
		        Thread.sleep(1000);
			}
		   
			throw new Exception("ImageLocation.Add failed after 10 tries");
	  }
	  
	  
	  /**
	   * Same ten-attempt insert as the ImageURN overload, but it takes a GlobalArtifactIdentifier
	   * and a long size, writes 0 for quality and format, and logs under the label Add2.
	   */
	  public static synchronized void Add(EntityManager em,int regionID, GlobalArtifactIdentifier gai,String storageSiteNumber,String filePath,String providedImageCheckSum, long imageSize) throws Exception { 
		  
			  
				int cvixNodeId= SqlImageLocation.getCvixNodeId();
				
				for (int i=0; i<10; i++) {
					
					ImageLocation imgLoc = new ImageLocation();
					imgLoc.setId(getAvailID(em, cvixNodeId));
					imgLoc.setRegionID(regionID);
					imgLoc.setUrn(gai.toString(SERIALIZATION_FORMAT.RAW)); 
					imgLoc.setStorageSiteNumber(storageSiteNumber);
					imgLoc.setFilepath(filePath);
					imgLoc.setProvidedImageCheckSum(providedImageCheckSum);
					imgLoc.setImageQuality(0);
					imgLoc.setImageFormat(0);
					// The cast keeps only the low 32 bits, so a size above Integer.MAX_VALUE is
					// stored as a wrong or negative number.
					imgLoc.setImageSize((int) imageSize); 
					imgLoc.setEnteredDate(new Date()); 
					
					EntityTransaction etx = em.getTransaction();
			        try {
			            etx.begin();
			            em.persist(imgLoc);
			            etx.commit();
			            return;
			        } catch (DataIntegrityViolationException dv) {
			        	if (etx.isActive()) etx.rollback();
			        	logger.warn("DataIntegrityViolationException in ImageLocation Add2 - try("+i+"): "+dv.getMessage());
					} catch (Exception e) {
			        	if (etx.isActive()) etx.rollback();
			        	logger.warn("Exception in ImageLocation.Add2 - try("+i+"): " + e.getMessage());
			        }
			        
			        // Same pause as the other overload, so a call that fails every time blocks for
			        // about ten seconds before throwing.
			        Thread.sleep(1000);
				}
			   
				throw new Exception("ImageLocation.Add2 failed after 10 tries");
		  }

}
