/*
 * Exercises SqlImageLocation and ImageLocation against an H2 TCP server that is started once for
 * the class on a free port, with the sqlHost and sqlPort system properties set to point at it.
 * Before each test a new SqlImageLocation for node 3 is connected, its schema check must pass, and
 * the ImageLocation table is emptied in its own transaction, so every test starts with no location
 * rows while Region keeps its rows. Tests share that connection's EntityManager, write rows
 * through insert, and clear its cache before reading back, so the asserts see what the database
 * holds and not objects still held in memory.
 */
package gov.va.med.imaging.storage.cache.impl.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.va.med.GlobalArtifactIdentifier;
import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.storage.cache.impl.sql.model.ImageLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.microsoft.sqlserver.jdbc.SqlServerStandIn;

/**
 * Connecting, recording locations, handing out ids, main in both modes and the listener, run
 * against the SQL Server stand-in on a free port of this machine.
 */
public class SqlImageLocationTest
{
	private static final String URN_0 = "urn:vaimage:664-46889534-46889349-1004110904V219939-MR";
	private static final String URN_1 = "urn:vaimage:595-64632696-64631428-1011398855V480299-CT";
	private static Server server;
	private static String port;
	private SqlImageLocation location;
	private EntityManager em;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// The port is kept as text because both the system property and the SqlImageLocation
		// constructor take it as a string.
		port = String.valueOf(freePort());
		server = SqlServerStandIn.start(Integer.parseInt(port), "sqluser", "<SQL_PASSWORD>");
		System.setProperty("sqlHost", "localhost");
		System.setProperty("sqlPort", port);
	}

	@AfterClass
	public static void stopStandIn()
	{
		server.stop();
	}

	@Before
	public void connect()
	{
		location = connect(3, port);
		assertTrue(location.isSchemaExist());
		em = location.getEntityManager();
		em.getTransaction().begin();
		// Emptying the table makes ids start again at the first id of the node's block, which the
		// id asserts below rely on.
		em.createQuery("DELETE FROM ImageLocation").executeUpdate();
		em.getTransaction().commit();
	}

	@Test
	public void isSchemaExistIsFalseWithoutRegionOneOrServer() throws Exception
	{
		em.getTransaction().begin();
		// With no Region row, the schema check must report false. The finally block puts back the
		// row with RegionID 1, so later tests still find the schema.
		em.createNativeQuery("DELETE FROM Region").executeUpdate();
		em.getTransaction().commit();
		try
		{
			assertFalse(connect(3, port).isSchemaExist());
		}
		finally
		{
			em.getTransaction().begin();
			em.createNativeQuery("INSERT INTO Region (RegionID) VALUES (?)").setParameter(1, 1).executeUpdate();
			em.getTransaction().commit();
		}
		// A fresh free port has no server behind it, so a failed connection must also give false
		// rather than throw.
		assertFalse(connect(3, String.valueOf(freePort())).isSchemaExist());
	}

	@Test
	public void addImageStoresRowInNodeBlock() throws Exception
	{
		ImageURN urn = new ImageURN("664", "46889534", "46889349", "1004110904V219939", "MR");
		ImageLocation.Add(em, 4, urn, "664", "share/664/img.dcm", "abc123", 6, 3, 1024);
		// Detaching everything makes find go back to the database instead of returning the object
		// Add just persisted.
		em.clear();
		ImageLocation row = em.find(ImageLocation.class, 300000000);
		assertEquals(URN_0, row.getUrn());
		assertEquals(4, row.getRegionID());
		assertEquals("664", row.getStorageSiteNumber());
		assertEquals("share/664/img.dcm", row.getFilepath());
		assertEquals("abc123", row.getProvidedImageCheckSum());
		assertEquals(6, row.getImageFormat());
		assertEquals(3, row.getImageQuality());
		assertEquals(1024, row.getImageSize());
		assertNotNull(row.getEnteredDate());
	}

	@Test
	public void addArtifactStoresZeroQualityAndFormat() throws Exception
	{
		GlobalArtifactIdentifier gai = new ImageURN("664", "46889534", "46889349", "1004110904V219939", "MR");
		// This overload takes no quality or format, and the row must carry 0 for both.
		ImageLocation.Add(em, 4, gai, "664", "share/664/doc.pdf", "def456", 2048L);
		em.clear();
		ImageLocation row = em.find(ImageLocation.class, 300000000);
		assertEquals(URN_0, row.getUrn());
		assertEquals(0, row.getImageQuality());
		assertEquals(0, row.getImageFormat());
		assertEquals(2048, row.getImageSize());
	}

	@Test
	public void idsFillTheNodeBlockAndFollowTheHighest()
	{
		// On an empty table node 3 starts at 300000000, and getLastID gives 1.
		assertEquals(300000000, ImageLocation.getAvailID(em, 3));
		assertEquals(1, ImageLocation.getLastID(em));
		insert(300000000, URN_0, 3, 6);
		insert(300000001, URN_0, 3, 6);
		insert(300000005, URN_0, 3, 6);
		// With 300000000, 300000001 and 300000005 taken, the lowest gap in the block is 300000002,
		// while getLastID gives one above the highest id, 300000005 + 1 = 300000006.
		assertEquals(300000002, ImageLocation.getAvailID(em, 3));
		assertEquals(300000006, ImageLocation.getLastID(em));
	}

	@Test
	public void mainCopiesFoundRowsInTurn() throws Exception
	{
		// The source rows sit at ids 1 and 2, below every node block, so urnsFrom(300000000) sees
		// only the copies.
		insert(1, URN_0, 3, 6);
		insert(2, URN_1, 2, 6);
		String out = runMain("8", "SEQ", "0", "3");
		assertTrue(out.contains("Query couldn't find any entry!"));
		assertEquals(Set.of(URN_0, URN_1), urnsFrom(300000000));
		assertFalse(out, out.contains("Error"));
	}

	@Test
	public void mainCopiesFoundRowsOnThreads() throws Exception
	{
		insert(1, URN_0, 3, 6);
		insert(2, URN_1, 2, 6);
		String out = runMain("8", "THREAD", "0", "5");
		// The copies made on main's threads may still be running after main returns, so each
		// thread named TestThread- is joined before the rows are read.
		for(Thread thread : Thread.getAllStackTraces().keySet())
		{
			if(thread.getName().startsWith("TestThread-"))
			{
				thread.join();
			}
		}
		assertEquals(Set.of(URN_0, URN_1), urnsFrom(500000000));
		assertFalse(out, out.contains("Error"));
	}

	@Test
	public void contextDestroyedClosesManagerAndFactory()
	{
		location.contextDestroyed(null);
		assertFalse(em.isOpen());
		assertFalse(location.getEntityManagerFactory().isOpen());
	}

	private static SqlImageLocation connect(int node, String sqlPort)
	{
		return new SqlImageLocation(node, "localhost", sqlPort, "sqluser", "<SQL_PASSWORD>", "corp.example", "storageuser", "x");
	}

	private static int freePort() throws Exception
	{
		// Port 0 lets the system choose an unused port, and the socket is closed on return so that
		// number is free for the caller.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private void insert(int id, String urn, int quality, int format)
	{
		ImageLocation row = new ImageLocation();
		row.setId(id);
		row.setRegionID(4);
		row.setUrn(urn);
		row.setImageQuality(quality);
		row.setImageFormat(format);
		em.getTransaction().begin();
		em.persist(row);
		em.getTransaction().commit();
	}

	/**
	 * The urns of the rows from the given id up, each row counted once.
	 */
	private Set<String> urnsFrom(int firstId)
	{
		em.clear();
		List<ImageLocation> rows = em.createQuery("SELECT c FROM ImageLocation c WHERE c.id >= :first", ImageLocation.class)
			.setParameter("first", firstId).getResultList();
		Set<String> urns = new HashSet<String>();
		for(ImageLocation row : rows)
		{
			// add returns false for a urn already in the set, so a row copied twice fails the
			// test.
			assertTrue(urns.add(row.getUrn()));
		}
		return urns;
	}

	/**
	 * Runs main with empty standard input, and returns what it printed.
	 */
	private static String runMain(String... args) throws Exception
	{
		// The real streams are saved and restored in finally, so a main that throws does not leave
		// later output captured.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(new byte[0]));
		System.setOut(new PrintStream(printed, true));
		try
		{
			SqlImageLocation.main(args);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}
}
