/*
 * Describes one changed file: its name, status and content, plus the previous name and content.
 * Instances come only from builder(), which creates a FileInfo and returns a Builder bound to it.
 * Each setter writes into that enclosing instance, and build() returns it, so calling a setter
 * after build() still changes the returned object.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public class FileInfo {

  private String name;
  private FileContent fileContent;
  private FileStatus status;
  private String prevName;
  private FileContent prevFileContent;

  private FileInfo() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FileContent getFileContent() {
    return fileContent;
  }

  public FileStatus getStatus() {
    return status;
  }

  public String getPrevName() {
    return prevName;
  }

  public FileContent getPrevFileContent() {
    return prevFileContent;
  }

  public static Builder builder() {
    // The inner Builder must be created from an instance, and that new FileInfo is the object it
    // fills.
    return new FileInfo().new Builder();
  }

  public class Builder {

    /**
     * Returns a new empty FileInfo, separate from the one the setters fill and build() returns.
     */
    public FileInfo builder() {
      return new FileInfo();
    }

    public Builder name(String name) {
      FileInfo.this.name = name;
      return this;
    }

    public Builder status(FileStatus status) {
      FileInfo.this.status = status;
      return this;
    }

    public Builder prevName(String prevName) {
      FileInfo.this.prevName = prevName;
      return this;
    }

    public Builder fileContent(FileContent fileContent) {
      FileInfo.this.fileContent = fileContent;
      return this;
    }

    public Builder prevFileContent(FileContent prevFileContent) {
      FileInfo.this.prevFileContent = prevFileContent;
      return this;
    }

    /**
     * Returns the enclosing instance itself, not a copy.
     */
    public FileInfo build() {
      return FileInfo.this;
    }
    
  }

}
