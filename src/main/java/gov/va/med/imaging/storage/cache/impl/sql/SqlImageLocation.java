/*
 * Connects through JPA to a SQL Server database of image locations and, when run from the command
 * line, tests it by copying existing location rows as new ones. The eight-argument constructor
 * stores the SQL and network storage settings, and isSchemaExist builds persistence properties
 * from them and opens the factory and entity manager. main reads its run settings from arguments,
 * checks the schema, then either loops or starts one thread per request. Each request takes the
 * next entry from a fixed rotating list, selects the matching row and inserts a copy through
 * addImageLocation, which uses the static node ID set by the constructor.
 */
package gov.va.med.imaging.storage.cache.impl.sql;

import gov.va.med.imaging.storage.cache.impl.sql.model.ImageLocation;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Acts as a servlet context listener only to close JPA resources on shutdown; contextInitialized
 * does nothing, so an instance built by the container has a null manager and factory unless
 * isSchemaExist is called on it.
 */
public class SqlImageLocation implements ServletContextListener  
{
	private static Logger logger = LogManager.getLogger( SqlImageLocation.class );
	/**
	 * Static, so every instance shares one node ID; each call of the eight-argument constructor
	 * replaces it, and addImageLocation reads it when choosing a new ID.
	 */
	private static int cvixNodeId = 0;
	/**
	 * Set by isSchemaExist and closed by contextDestroyed; null until isSchemaExist runs.
	 */
	private EntityManagerFactory emf = null;
	private EntityManager entityManager = null;
	private String sqlUserKey;
	private String sqlUserLogin;
	private String sqlPort;
	private String sqlHost;
	private String networkStorageDomain;
	private String networkStorageUserLogin;
	private String networkStorageKey;
	
	public SqlImageLocation()
	{
		// This Constructor is needed by ServletContextListener
	}

	/**
	 * Only stores the settings; no connection is made until isSchemaExist is called.
	 */
	public SqlImageLocation(int cvixNode, String host, String port, String userLogin, String userPassword,
			String networkStorageDomain, String networkStorageUserLogin, String networkStoragePassword)
	{
		logger.info("constructing Sql cache location");
		setCvixNodeId(cvixNode);
		
		setSqlHost(host);
		setSqlPort(port);
		setSqlUserLogin(userLogin);
		setSqlUserKey(userPassword);
		setNetworkStorageDomain(networkStorageDomain);
		setNetworkStorageUserLogin(networkStorageUserLogin);
		setNetworkStorageKey(networkStoragePassword);
	}
	/**
	 * 
	 * @return the cvixNodeId
	 */
	public static int getCvixNodeId()
	{
		return cvixNodeId;
	}
	/**
	 * @param cvixNode the cvixNodeId to set
	 */
	private static void setCvixNodeId(int cvixNode)
	{
		cvixNodeId = cvixNode;
	}

	/**
	 * @return the emf
	 */
	public EntityManagerFactory getEntityManagerFactory()
	{
		return emf;
	}

	public EntityManager getEntityManager()
	{
		return entityManager;
	}
	
	public void setSqlHost(String sqlHost)
	{
		this.sqlHost = sqlHost;
	}
	public String getSqlHost()
	{
		return this.sqlHost;
	}
	
	public void setSqlPort(String sqlPort)
	{
		this.sqlPort = sqlPort;
	}
	
	public String getSqlPort()
	{
		return this.sqlPort;
	}
	
	public void setSqlUserLogin(String sqlUserLogin)
	{
		this.sqlUserLogin = sqlUserLogin;
	}
	
	public String getSqlUserLogin()
	{
		return this.sqlUserLogin;
	}
	
	public void setSqlUserKey(String sqlUserKey)
	{
		this.sqlUserKey = sqlUserKey;
	}
	
	public String getSqlUserKey()
	{
		return this.sqlUserKey;
	}
	public String getNetworkStorageDomain() 
	{
		return networkStorageDomain;
	}
	public void setNetworkStorageDomain(String networkStorageDomain) 
	{
		this.networkStorageDomain = networkStorageDomain;
	}
	public void setNetworkStorageUserLogin(String networkStorageUserLogin) 
	{
		this.networkStorageUserLogin = networkStorageUserLogin;
	}
	public String getNetworkStorageUserLogin() 
	{
		return this.networkStorageUserLogin;
	}
	
	public void setNetworkStorageKey(String networkStorageKey) 
	{
		this.networkStorageKey = networkStorageKey;
	}
	
	public String getNetworkStorageKey() 
	{
		return this.networkStorageKey;
	}
	
	/**
	 * Returns true only when the query for the Region with ID 1 yields exactly one row. A missing
	 * table, bad credentials or an unreachable host surface as an exception, which is logged, and
	 * the method then closes the factory and returns false.
	 */
	public boolean isSchemaExist()
	{
		boolean schemaExists = false;
		
		try
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("javax.persistence.jdbc.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
			properties.put("javax.persistence.jdbc.user", sqlUserLogin);
			properties.put("javax.persistence.jdbc.password", sqlUserKey);
			properties.put("javax.persistence.jdbc.url", "jdbc:sqlserver://"+getSqlHost()+":"+getSqlPort()+";databaseName=VixImageLocations");
			// These three entries are not JDBC settings; they pass the network storage credentials
			// to the persistence unit alongside the connection settings.
			properties.put("gov.va.imaging.storage.domain", getNetworkStorageDomain());
			properties.put("gov.va.imaging.storage.user", getNetworkStorageUserLogin());
			properties.put("gov.va.imaging.storage.password", getNetworkStorageKey());

            // The persistence unit name must match one in the persistence configuration, or
            // creation throws and the method returns false.
            emf = Persistence.createEntityManagerFactory("VixCacheImages", properties);
			entityManager = emf.createEntityManager();
			
			Query qry = entityManager.createQuery("SELECT r FROM Region r WHERE r.regionID = 1");
			@SuppressWarnings("rawtypes")
			List regionList = qry.getResultList();
			logger.debug("Sql Region table exists: " + (regionList.size() == 1));
			if(regionList.size() == 1)
			{
				setEntityManager(entityManager);
				schemaExists = true;
			}
		}
		catch(Exception e)
		{
			logger.error("Can't find SqlCacheConnection database. Error:" + e.getMessage());
			try
			{
				if (emf != null)
				{
					emf.close();
				}
			}
			catch(Exception ex) 
			{	
				// ignore failures while closing
			}
		}
		return schemaExists;
	}
	
	private void setEntityManager(EntityManager em)
	{
		this.entityManager = em;
	}
	
	/**
	 * Builds the same driver, login and storage entries as isSchemaExist but no URL, and as a side
	 * effect records the host, port, storage login and storage key on this instance.
	 */
	private Map<String, String> getSqlProps(String sqlHost, String sqlPort, String sqlUserLogin, String sqlUserPassword, 
            String smbDomain, String smbLogin, String smbPassword)
    {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("javax.persistence.jdbc.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		properties.put("javax.persistence.jdbc.user", sqlUserLogin);
		properties.put("javax.persistence.jdbc.password", sqlUserPassword);
		properties.put("gov.va.imaging.storage.domain", smbDomain);
		properties.put("gov.va.imaging.storage.user", smbLogin);
		properties.put("gov.va.imaging.storage.password", smbPassword);
		
		setSqlHost(sqlHost);
		setSqlPort(sqlPort);
		
		setNetworkStorageUserLogin(smbLogin);
		setNetworkStorageKey(smbPassword);
		
		return properties;
    }
    
	@Override
	public void contextDestroyed(ServletContextEvent arg0)
	{
		logger.info("SqlImageLocation Context Destroyed");
		// Each is checked for null because an instance built by the container may never have
		// opened them; the manager is closed before the factory that created it.
		if(getEntityManager() != null)
		{
			getEntityManager().close();
		}
		if(getEntityManagerFactory() != null)
		{
			getEntityManagerFactory().close();
		}
	}
	@Override
	public void contextInitialized(ServletContextEvent arg0)
	{
	}
	
	
	/**
	 * 
	 * @param args
	 * @throws UnknownHostException 
	 */
	public static void main(String args[]) throws UnknownHostException
	{
		// Arguments in order are the request count, THREAD for threaded mode or anything else for
		// a loop, milliseconds to wait, and the node ID. Fewer than four throw an index exception
		// before anything runs, and non-numeric values throw NumberFormatException.
		String numberOfThreadToRun = args[0];
		// Let Specify if we want to ramp it up with threads or using single request,
		// Sometimes you may want to just to a single request for troubleshooting
		boolean usingThread = args[1].equals("THREAD");
		int waitBeforeRun = Integer.valueOf(args[2]);
		int cVIXNodeId = Integer.valueOf(args[3]);
		
		System.out.println("number of thread/request to run: "+ numberOfThreadToRun);
		
		// Host and port can be overridden with the sqlHost and sqlPort system properties; the
		// other settings are fixed here.
		String clusterHost = System.getProperty("sqlHost", "sqlcluster.example");
		String clusterPort = System.getProperty("sqlPort", "1433");
		String clusterLogin = "sqluser";
		String clusterKey = "<SQL_PASSWORD>";
		String clusterNetworkDomain = "corp.example";
		String clusterNetworkLogin = "storageuser";
		String clusterNetworkKey = "<STORAGE_PASSWORD>";
		
		SqlImageLocation sqlImageLocation = new SqlImageLocation(cVIXNodeId,
				clusterHost, clusterPort, clusterLogin, clusterKey,clusterNetworkDomain,
				clusterNetworkLogin, clusterNetworkKey);
		
		// The entity manager used below is only created by this call.
		boolean initialized = sqlImageLocation.isSchemaExist();
		System.out.println("SqlLocation initialized: " + initialized);
		
		if(initialized)
		{
			try
			{
				System.out.println("Hit any key to continue. Will wait for " + waitBeforeRun + " ms before running > " );
				// Blocks until a line is entered; if input is closed, the exception is ignored and
				// the run continues.
				Scanner sc = new Scanner(System.in);
				sc.nextLine();
			}
			catch(Exception e) { //do nothing if found any error
			}
			
			EntityManager em = sqlImageLocation.getEntityManager();
			if(em != null)
			{
				System.out.println("Testing...");

				//Sleep
				try
				{
					// The sleep starts after the key press, so the wait counts from then.
					Thread.sleep(waitBeforeRun);
				}
				catch(Exception e) { // doing nothing
					}

				if(usingThread)
				{
					// Starts one thread per request and returns without joining them. All threads
					// share this one EntityManager, taking turns on it.
					testThreadSelect(em,numberOfThreadToRun);
				}
				else
				{
					testSelect(em,numberOfThreadToRun);
				}
			}
			else
			{
				System.out.println("EntityManager is null");				
			}
		}
	}
	/**
	 * 
	 * @param em
	 * @param numberOfThreadToRun
	 */
	private static void testSelect(EntityManager em, String numberOfThreadToRun)
	{
		// Runs the requests one after another on the calling thread. With 10 requests, getQuery
		// supplies entries 0 through 7, then 0 and 1 again. A failed request is printed and the
		// loop goes on.
		int threadsToRun = Integer.valueOf(numberOfThreadToRun);
		for(int i = 0; i < threadsToRun; ++i)
		{
			try
			{
				Query qry = getQuery(i,em);
				
				@SuppressWarnings("unchecked")
				List<ImageLocation> imageLocationList =  qry.getResultList();
				// Only the first matching row is copied, even if several rows match.
				if(imageLocationList.size() > 0)
				{
					ImageLocation imageLocation = imageLocationList.get(0);
					addImageLocation(em, imageLocation);
				}
				else
				{
					System.out.println("Query couldn't find any entry!" );
				}		
			}
			catch(Exception e)
			{
					System.out.println("Error selecting ImageLocation = " + e.getMessage());
			}
		}
	}
	
	/**
	 * Static synchronized, on the lock that each thread from runOnThread holds for its whole request,
	 * so they take turns on the shared EntityManager.
	 */
	private static synchronized void addImageLocation(EntityManager em, ImageLocation ximageLocation)
	{
		// Copies the selected row's fields into a fresh entity that gets a new ID from getAvailID
		// for this node and the current time as its entry date, so the insert repeats the found
		// location under another ID.
		ImageLocation imageLocation = new ImageLocation();
		int cVIXNodeId = getCvixNodeId();
		imageLocation.setId(ImageLocation.getAvailID(em,cVIXNodeId));
		imageLocation.setRegionID(ximageLocation.getRegionID());
		imageLocation.setUrn(ximageLocation.getUrn());
		imageLocation.setStorageSiteNumber(ximageLocation.getStorageSiteNumber());
		imageLocation.setFilepath(ximageLocation.getFilepath());
		imageLocation.setProvidedImageCheckSum(ximageLocation.getProvidedImageCheckSum());
		imageLocation.setImageQuality(ximageLocation.getImageQuality());
		imageLocation.setImageFormat(ximageLocation.getImageFormat());
		imageLocation.setImageSize(ximageLocation.getImageSize());
		imageLocation.setEnteredDate(new Date());
		
		// Each insert runs in its own transaction. On any failure an active transaction is rolled
		// back and the message printed, so callers never see the exception and go on to the next
		// request.
		EntityTransaction etx = em.getTransaction();		
		try
		{
			etx.begin();
			em.persist(imageLocation);
			etx.commit();
		}
		catch(DataIntegrityViolationException dv)
		{			
			if(etx.isActive())
			{
				etx.rollback();
			}
			System.out.println("Error: "+ dv.getMessage());		
		}
		catch(Exception e)
		{
			if(etx.isActive())
			{
				etx.rollback();
			}
			System.out.println("Error: "+ e.getMessage());			
		}
	}
	
	/**
	 * Deletes the rows in region 4 that match the given location's URN, format and quality in one
	 * transaction and returns how many were removed. On failure it prints the error, rolls back
	 * and returns 0.
	 */
	private static int deleteImageLocation(EntityManager em, ImageLocation ximageLocation)
	{
		Query qry = null;
		EntityTransaction et = em.getTransaction();
		try
		{
			et.begin();
			qry = em.createQuery("DELETE FROM ImageLocation c WHERE c.regionID = 4 AND c.urn = :urn AND c.imageFormat = :format AND c.imageQuality = :qlty")
		       .setParameter("urn", ximageLocation.getUrn())
		       .setParameter("format", ximageLocation.getImageFormat())
			   .setParameter("qlty", ximageLocation.getImageQuality());
			int rows = qry.executeUpdate();
			et.commit();
			return rows;
		}
		catch (Exception e)
		{
			System.out.println("Error deleting ImageLocation where urn=" + ximageLocation.getUrn() 
			+ " imageFormat="+ximageLocation.getImageFormat()+ " Error: "+e.getMessage());
			if(et.isActive())
			{	
				et.rollback();
			}
		}
		return 0;
	}
	
	/**
	 * 
	 * @param em
	 * @param numberOfThreadToRun
	 */
	private static void testThreadSelect(EntityManager em,
			 String numberOfThreadToRun)
	{
		// Starts one thread per request in index order; the threads then run their requests one at
		// a time under the class lock, in whatever order they acquire it.
		int threadsToRun = Integer.valueOf(numberOfThreadToRun);
		for(int i = 0; i < threadsToRun; ++i)
		{
			runOnThread(i, em);
		}
	}
	/**
	 * 
	 * @param threadNumber
	 * @param em
	 */
	private static void runOnThread(int threadNumber, EntityManager em)
	{
		// Each thread is named from its index, so the first is TestThread-0.
		String threadName = "TestThread-" + threadNumber;
		Thread testThread = new Thread(threadName)
		{
			@Override
			public void run()
			{
				// The whole request takes its turn on the lock of addImageLocation, since the threads
				// share em and currentQueryIndex.
				synchronized(SqlImageLocation.class)
				{
					try
					{
						Query qry = getQuery(threadNumber,em);
					
						@SuppressWarnings("unchecked")
						List<ImageLocation> imageLocationList =  qry.getResultList();
						if(imageLocationList.size() > 0)
						{
							ImageLocation imageLocation = imageLocationList.get(0);
							addImageLocation(em, imageLocation);
						}
						else
						{
							System.out.println("Query couldn't find any entry!" );
						}		
					}
					catch(Exception e)
					{
							System.out.println("Error selecting ImageLocation = " + e.getMessage());
					}
				}
			}	
		};
		// start returns at once; the caller does not wait for the thread to finish.
		testThread.start();
	}
	
	private static Query getQuery(int i, EntityManager em)
	{	
		// Entries are used in turn, starting from currentQueryIndex rather than i. The index wraps
		// to 0 once it passes the last entry, so calls 1 to 8 use entries 0 to 7 and the ninth
		// call reuses entry 0.
		if(currentQueryIndex >= queriesToRun.length)
		{
			currentQueryIndex = 0;
		}
		String queryToRun = queriesToRun[currentQueryIndex];
		// Each entry holds a URN, a quality and a format separated by commas, so an entry U,3,6
		// yields urn U, quality 3 and format 6; the URN itself must contain no comma.
		String[] queryParse = queryToRun.split(",");
		
		// Only region 4 is searched, the same region that deleteImageLocation removes from.
		Query qry = em.createQuery("SELECT c FROM ImageLocation c WHERE c.regionID = 4 "
			+ " AND c.urn = :urn AND c.imageQuality = :qlty AND c.imageFormat = :format")
			.setParameter("urn", queryParse[0])
			.setParameter("qlty", Integer.valueOf(queryParse[1]))
			.setParameter("format", Integer.valueOf(queryParse[2]));
		// The shared index is read and advanced without a lock of its own, so concurrent callers
		// must hold the class lock, as runOnThread does.
		currentQueryIndex++;
		return qry;
	}
	
	private static int currentQueryIndex = 0;
	/**
	 * Eight entries in URN,quality,format form; adding or removing entries changes where the
	 * rotation in getQuery wraps.
	 */
	private static String[] queriesToRun = 
		{
			"urn:vaimage:664-46889534-46889349-1004110904V219939-MR,3,6",
			"urn:vaimage:595-64632696-64631428-1011398855V480299-CT,2,6",
			"urn:vaimage:636A8-418847896-418847877-1018576514V836658-CT,3,7",
			"urn:vaimage:578-124720032-124720029-1009681555V060138-DX,3,6",
			"urn:vaimage:549-160871486-160871485-1010689828V697008-CT,3,7",
			"urn:vaimage:693-49484037-49483945-1004610665V544741-US,2,6",
			"urn:vaimage:595-64632697-64631428-1011398855V480299-CT,2,6",
			"urn:vaimage:556-15731128-15730442-1014219528V409647-CT,3,0"
		}
	;
}
