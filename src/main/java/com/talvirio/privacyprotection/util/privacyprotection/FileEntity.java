/*
 * Plain holder for one hidden file's id, name and two paths.
 */
package com.talvirio.privacyprotection.util.privacyprotection;

public class FileEntity {
    public String id;
    public String name;
    public String srcpath;
    public String prypath;
}
