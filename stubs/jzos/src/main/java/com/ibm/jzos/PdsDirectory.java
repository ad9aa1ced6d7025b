// Stand-in for the z/OS Java library's PdsDirectory, which ships only with Java on z/OS.
// It holds the types that BackupMVS declares and nothing else; on z/OS the real library is used.
package com.ibm.jzos;

/**
 * Has no constructor or methods here, unlike the JZOS class, which reads a PDS directory.
 */
public class PdsDirectory {

    public static class MemberInfo {

        public static class Statistics {
        }
    }
}
