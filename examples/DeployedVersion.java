/*
 * Prints whether a component version is deployed under a resource location and resource id. Only
 * if it is, it also prints each data set with its source name and members, then the rollback
 * structure.
 */
import com.ibm.torrotix.zos.deploy.common.DataSet;
import com.ibm.torrotix.zos.deploy.common.DeploymentResultHelper;
import com.ibm.torrotix.zos.deploy.common.Member;

/**
 * Prints what a component version deployed under a resource location.
 * Arguments: resource location, resource id, component, version.
 */
public class DeployedVersion {
    public static void main(String[] args) throws Exception {
        String base = args[0], resourceId = args[1], component = args[2], version = args[3];
        boolean deployed = DeploymentResultHelper.checkVersionDeployed(base, resourceId, component, version);
        System.out.println("deployed: " + deployed);
        // Stops early because the other helpers need the manifest to exist. The helper tests show
        // that a missing manifest raises IllegalArgumentException.
        if (!deployed) {
            return;
        }
        for (DataSet dataSet : DeploymentResultHelper.getDeployedDataSets(base, resourceId, component, version)) {
            System.out.println((dataSet.isDelete() ? "deleted " : "") + dataSet.getName() + " (from " + dataSet.getSrcDataSetName() + ")");
            for (Member member : dataSet.getMembers()) {
                System.out.println("  " + member.getName() + " " + member.getType() + " " + member.getDeployType());
            }
        }
        System.out.println("rollback: " + DeploymentResultHelper.getRollbackStructure(base, resourceId, component, version));
    }
}
