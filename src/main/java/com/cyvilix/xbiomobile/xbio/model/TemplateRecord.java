/*
 * Plain holder pairing a subject id with a template string and a checksum string, each with a
 * getter and setter.
 */
package com.cyvilix.xbiomobile.xbio.model;

public class TemplateRecord {
    public String checksum;
    public String subjectId;
    public String template;

    @Override
    public String toString() {
        return "TemplateRecord{" +
                "subjectId='" + subjectId + '\'' +
                ", template='" + template + '\'' +
                ", checksum='" + checksum + '\'' +
                '}';
    }

    public String getChecksum() {
        return checksum;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTemplate() {
        return template;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
