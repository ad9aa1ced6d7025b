/*
 * Writes manifests as CP037 bytes into a temporary folder laid out as
 * deploy/[resourceId/]component/version, then checks what DeploymentResultHelper and
 * PackageManifestParser read back. The tests cover container names mapped to targets, the rollback
 * structure, when a version counts as deployed, falling back from the resource id folder to the
 * folder without it, and the error for a missing manifest. The three XML constants feed every
 * test, and names() flattens a result into one string for comparison.
 */
package com.ibm.torrotix.zos.deploy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentResultHelperTest {

    /**
     * Two deployed containers plus a deleted section that reuses the name HLQ.LOAD, so the tests
     * can see that the deleted container stays a separate entry. PGM1 has a property and two
     * inputs, PGM2 has its own deployType, and HLQ.LOAD has a container property.
     */
    private static final String MANIFEST = "<manifest type=\"MANIFEST_SHIPLIST\">"
            + "<container name=\"HLQ.LOAD\" type=\"PDS\" deployType=\"LOAD\">"
            + "<property name=\"dsProp\" value=\"1\"/>"
            + "<resource name=\"PGM1\" type=\"ordinary\"><property name=\"memProp\" value=\"2\"/>"
            + "<inputs url=\"http://build/1\"><input name=\"SRC1\" version=\"v1\" url=\"http://src/1\" compileType=\"COBOL\"/>"
            + "<input name=\"CPY1\" version=\"v2\" url=\"http://src/2\" compileType=\"COPY\"/></inputs></resource>"
            + "<resource name=\"PGM2\" type=\"ordinary\" deployType=\"DBRM\"/>"
            + "</container>"
            + "<container name=\"/u/app\" type=\"directory\"><resource name=\"run.sh\"/></container>"
            + "<deleted><container name=\"HLQ.LOAD\" type=\"PDS\"><resource name=\"OLD1\"/></container></deleted>"
            + "</manifest>";

    /**
     * Only HLQ.LOAD is mapped, to PROD.LOAD, so /u/app is expected to keep its manifest name.
     */
    private static final String MAPPER = "<maps>"
            + "<map><sourceContainer name=\"HLQ.LOAD\"/><targetContainer name=\"PROD.LOAD\"/></map>"
            + "</maps>";

    /**
     * HLQ.LOAD appears in both sections and HLQ.DBRM only under new, so the result should have two
     * keys and an empty replaced set for HLQ.DBRM.
     */
    private static final String ROLLBACK = "<manifest type=\"ROLLBACK\">"
            + "<new><container name=\"HLQ.LOAD\"><resource name=\"PGM1\"/></container>"
            + "<container name=\"HLQ.DBRM\"><resource name=\"DB1\"/></container></new>"
            + "<replaced><container name=\"HLQ.LOAD\"><resource name=\"PGM2\"/><resource name=\"PGM3\"/></container></replaced>"
            + "</manifest>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Encodes in CP037 because the manifests are read in that code page. mkdirs runs first so
     * nested version folders exist before the write.
     */
    private File writeCp037(File folder, String name, String text) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes("CP037"));
        return file;
    }

    /**
     * Only builds the path, creating nothing: ("res1", "comp", "1.0") gives
     * <root>/deploy/res1/comp/1.0. The tests pass the temporary root itself as the base folder.
     */
    private File versionFolder(String... path) {
        File folder = new File(tmp.getRoot(), "deploy");
        for (String part : path) {
            folder = new File(folder, part);
        }
        return folder;
    }

    /**
     * Renders each data set as "name[(deleted)]: memberDataSet(member) ...;". One string
     * comparison then checks set order, delete flags and each member's data set name together.
     */
    private static String names(Set<DataSet> dataSets) {
        StringBuilder sb = new StringBuilder();
        for (DataSet dataSet : dataSets) {
            sb.append(dataSet.getName()).append(dataSet.isDelete() ? "(deleted)" : "").append(':');
            for (Member member : dataSet.getMembers()) {
                sb.append(' ').append(member.getDataSetName()).append('(').append(member.getName()).append(')');
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void deployedDataSetsTakeTheMappedTargetNames() throws Exception {
        File version = versionFolder("res1", "comp", "1.0");
        writeCp037(version, "packageManifest.xml", MANIFEST);
        writeCp037(version, "containerMapper.xml", MAPPER);

        Set<DataSet> dataSets = DeploymentResultHelper.getDeployedDataSets(tmp.getRoot().getPath(), "res1", "comp", "1.0");

        // The deleted HLQ.LOAD is mapped to PROD.LOAD as well, and it comes last, after /u/app.
        assertEquals("PROD.LOAD: PROD.LOAD(PGM1) PROD.LOAD(PGM2);/u/app: /u/app(run.sh);"
                + "PROD.LOAD(deleted): PROD.LOAD(OLD1);", names(dataSets));
        // Mapping changes getDataSetName, but the member's source data set name still reads
        // HLQ.LOAD.
        assertEquals("HLQ.LOAD", dataSets.iterator().next().getMembers().get(0).getSrcDataSetName());
    }

    @Test
    public void containersWithoutAMappingKeepTheirManifestNames() throws Exception {
        // No containerMapper.xml and no resource id, so the call uses the three-argument overload
        // and names stay unmapped.
        writeCp037(versionFolder("comp", "1.0"), "packageManifest.xml", MANIFEST);

        Set<DataSet> dataSets = DeploymentResultHelper.getDeployedDataSets(tmp.getRoot().getPath(), "comp", "1.0");

        assertEquals("HLQ.LOAD: HLQ.LOAD(PGM1) HLQ.LOAD(PGM2);/u/app: /u/app(run.sh);HLQ.LOAD(deleted): HLQ.LOAD(OLD1);",
                names(dataSets));
    }

    @Test
    public void notDeployedDataSetsKeepTheNamesAsWritten() throws Exception {
        File manifest = writeCp037(tmp.getRoot(), "packageManifest.xml", MANIFEST);

        // This helper takes the manifest file path directly instead of base, component and
        // version.
        Set<DataSet> dataSets = DeploymentResultHelper.getNotDeployedDataSets(manifest.getPath());

        assertEquals("HLQ.LOAD: HLQ.LOAD(PGM1) HLQ.LOAD(PGM2);/u/app: /u/app(run.sh);HLQ.LOAD(deleted): HLQ.LOAD(OLD1);",
                names(dataSets));
    }

    @Test
    public void rollbackStructureListsNewAndReplacedResourcesPerContainer() throws Exception {
        writeCp037(versionFolder("res1", "comp", "1.0"), "rollbackManifest.xml", ROLLBACK);

        HashMap<String, HashMap<String, Set<String>>> rollback
                = DeploymentResultHelper.getRollbackStructure(tmp.getRoot().getPath(), "res1", "comp", "1.0");

        // The two HLQ.LOAD sections merge into one key, so the size is 2, not 3.
        assertEquals(2, rollback.size());
        assertEquals(Collections.singleton("PGM1"), rollback.get("HLQ.LOAD").get("new"));
        // Compared as a list so that the order PGM2 then PGM3 is checked, not just membership.
        assertEquals(Arrays.asList("PGM2", "PGM3"), Arrays.asList(rollback.get("HLQ.LOAD").get("replaced").toArray()));
        assertEquals(Collections.singleton("DB1"), rollback.get("HLQ.DBRM").get("new"));
        assertTrue(rollback.get("HLQ.DBRM").get("replaced").isEmpty());
    }

    @Test
    public void versionIsDeployedOnlyWhenItsManifestExists() throws Exception {
        writeCp037(versionFolder("comp", "1.0"), "packageManifest.xml", MANIFEST);
        String base = tmp.getRoot().getPath();

        assertTrue(DeploymentResultHelper.checkVersionDeployed(base, "comp", "1.0"));
        // No folder exists for 2.0, so the expected answer is false.
        assertFalse(DeploymentResultHelper.checkVersionDeployed(base, "comp", "2.0"));
    }

    @Test
    public void resourceIdFolderIsUsedWhereItExistsAndTheFolderWithoutItOtherwise() throws Exception {
        writeCp037(versionFolder("comp", "1.0"), "packageManifest.xml", MANIFEST);
        // The res1 folder exists but holds no manifest.
        versionFolder("res1", "comp", "1.0").mkdirs();
        String base = tmp.getRoot().getPath();

        // res1 has its own folder without a manifest; res2 has none and falls back
        assertFalse(DeploymentResultHelper.checkVersionDeployed(base, "res1", "comp", "1.0"));
        // res2 has no folder, so the manifest is read from deploy/comp/1.0.
        assertTrue(DeploymentResultHelper.checkVersionDeployed(base, "res2", "comp", "1.0"));
        // Three data sets: the two deployed containers plus the deleted HLQ.LOAD.
        assertEquals(3, DeploymentResultHelper.getDeployedDataSets(base, "res2", "comp", "1.0").size());
    }

    @Test
    public void missingManifestRaisesIllegalArgumentExceptionNamingThePath() throws Exception {
        try {
            // Nothing is written in this test, and res1 has no folder.
            DeploymentResultHelper.getDeployedDataSets(tmp.getRoot().getPath(), "res1", "comp", "1.0");
            fail();
        } catch (IllegalArgumentException e) {
            // The expected message names the fallback path without res1, because that is the path
            // that was tried last.
            String path = versionFolder("comp", "1.0", "packageManifest.xml").getPath();
            assertTrue(e.getMessage(), e.getMessage().startsWith(path + " not found"));
        }
    }

    @Test
    public void manifestRulesForDeletedContainersDeployTypesPropertiesAndInputs() throws Exception {
        // Parses the CP037 bytes straight from memory, with no files and no mapping.
        Set<DataSet> dataSets = PackageManifestParser.parseDeployedDatasets(new ByteArrayInputStream(MANIFEST.getBytes("CP037")));
        Iterator<DataSet> iterator = dataSets.iterator();
        DataSet load = iterator.next();
        // Skips /u/app, the second entry, to reach the deleted container.
        iterator.next();
        DataSet deleted = iterator.next();

        // a deleted container stays apart from the deployed one of the same name
        assertFalse(load.isDelete());
        assertTrue(deleted.isDelete());
        assertEquals("HLQ.LOAD", deleted.getName());
        assertEquals("OLD1", deleted.getMembers().get(0).getName());

        // a resource without deployType takes its container's
        assertEquals("LOAD", load.getMembers().get(0).getDeployType());
        assertEquals("DBRM", load.getMembers().get(1).getDeployType());

        // a property goes to the open resource, else to its container
        Member pgm1 = load.getMembers().get(0);
        assertEquals(Collections.singletonMap("dsProp", "1"), load.getCustomerProperties());
        assertEquals(Collections.singletonMap("memProp", "2"), pgm1.getCustomerProperties());

        // the inputs' url and entries, in order
        assertEquals("http://build/1", pgm1.getInputs().getUrl());
        Inputs.Input second = pgm1.getInputs().getInputs().get(1);
        assertEquals(2, pgm1.getInputs().getInputs().size());
        assertEquals("CPY1 v2 http://src/2 COPY",
                second.getName() + " " + second.getVersion() + " " + second.getUrl() + " " + second.getCompileType());
    }
}
