/*
 * Tests Association reading and writing DirXML-Associations values in a directory loaded in
 * memory. Before each test the tree is rebuilt with the shared schema: two drivers and two users,
 * where bob holds a pending value for DRV with no association id plus an id "bob-1" for OTHER, and
 * ann holds nothing. Values are written as driver DN#state#id, as the data lines show.
 * modifyEntryAssociation writes a value on a given entry, lookupEntry finds entries by driver and
 * id, getAssociations returns one driver's values on an entry, and modifyAssociation changes an id
 * found by its old value.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import novell.jclient.Directory;
import novell.jclient.JCContext;
import novell.jclient.JCPathValue;
import novell.jclient.JCReferral;
import novell.jclient.JCValue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DriverRunTest;

/** Associations of entries with a driver, kept in DirXML-Associations. */
class AssociationTest {

	/**
	 * Two drivers, so the tests can check that one driver's values never answer for the other.
	 */
	static final String DRV = "\\T1\\acme\\drv";
	static final String OTHER = "\\T1\\acme\\other";

	@TempDir
	Path dir;

	JCContext ctx;

	/**
	 * Runs before each test so every test starts from the same unmodified tree.
	 */
	@BeforeEach
	void loadTree() throws Exception {
		File schema = DriverRunTest.ROOT.resolve("stubs/data/schema.txt").toFile();
		Path data = dir.resolve("tree.txt");
		Files.writeString(data, "tree: T1\n\ndn: \\T1\\acme\nobjectClass: Organization\n\n"
			+ "dn: " + DRV + "\nobjectClass: DirXML-Driver\n\n"
			+ "dn: " + OTHER + "\nobjectClass: DirXML-Driver\n\n"
			+ "dn: \\T1\\acme\\bob\nobjectClass: User\nSurname: B\n"
			+ "DirXML-Associations: " + DRV + "#2#\n"
			+ "DirXML-Associations: " + OTHER + "#1#bob-1\n\n"
			+ "dn: \\T1\\acme\\ann\nobjectClass: User\nSurname: A\n");
		Directory.load(schema, data.toFile());
		ctx = new JCContext();
		ctx.connect(0L, (JCReferral) null);
	}

	@Test
	void writtenAssociationReplacesPendingAndFindsEntry() throws Exception {
		// Writing the processed value for DRV takes the place of bob's pending DRV value rather
		// than adding a second one.
		Association.modifyEntryAssociation(ctx, DRV, new Entry("\\T1\\acme\\bob"), null, "bob-1",
			NdsConstants.ASSOCIATION_PROCESSED, false);

		// Each entry found carries the matched association id and state, besides its DN.
		Entry[] found = Association.lookupEntry(ctx, DRV, "bob-1");
		assertEquals(1, found.length);
		assertEquals("\\T1\\acme\\bob", found[0].getDN());
		assertEquals("bob-1", found[0].getAssociationValue());
		assertEquals(NdsConstants.ASSOCIATION_PROCESSED, found[0].getAssociationState());

		// the pending value is gone; the other driver's value is not the driver's
		JCValue[] mine = Association.getAssociations(ctx, DRV, new Entry("\\T1\\acme\\bob"), null);
		assertEquals(1, mine.length);
		// The association id comes back as the volume path of a JCPathValue.
		assertEquals("bob-1", ((JCPathValue) mine[0]).getVolumePath());
		// OTHER's value on bob is left untouched.
		assertEquals(1, Association.getAssociations(ctx, OTHER, new Entry("\\T1\\acme\\bob"), null).length);
		// An id no entry holds gives null, not an empty array.
		assertNull(Association.lookupEntry(ctx, DRV, "ann-1"));
	}

	@Test
	void modifyAssociationMovesValueAndNullRemovesIt() throws Exception {
		Association.modifyEntryAssociation(ctx, DRV, new Entry("\\T1\\acme\\ann"), null, "ann-1",
			NdsConstants.ASSOCIATION_PROCESSED, false);
		// The entry is found by its old id, and both id and state are rewritten in one call.
		Association.modifyAssociation(ctx, DRV, "ann-1", "ann-2", NdsConstants.ASSOCIATION_MANUAL);
		assertNull(Association.lookupEntry(ctx, DRV, "ann-1"));
		Entry[] found = Association.lookupEntry(ctx, DRV, "ann-2");
		assertEquals(NdsConstants.ASSOCIATION_MANUAL, found[0].getAssociationState());

		// A null new id removes the value; with none left for DRV, getAssociations gives null.
		Association.modifyAssociation(ctx, DRV, "ann-2", null, 0);
		assertNull(Association.getAssociations(ctx, DRV, new Entry("\\T1\\acme\\ann"), null));
	}
}
