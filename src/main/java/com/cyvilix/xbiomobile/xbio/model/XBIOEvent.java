/*
 * Record of one capture event: its kind, sender, timestamp, subject, two integer codes rc and xrc,
 * the template, image and thumbnail as strings, and a reference. The type constants match the
 * values EnrollActivity and VerifyActivity pass as event kinds when saving. Fields are public and
 * also reachable through getters and setters.
 */
package com.cyvilix.xbiomobile.xbio.model;

public class XBIOEvent {
    /**
     * Passed as the event kind when an enrollment completes with a template.
     */
    public static final int EVENT_ENROLLMENT = 10;
    /**
     * Passed as the event kind for any verification outcome other than a cancellation.
     */
    public static final int EVENT_VERIFICATION = 20;

    /**
     * Holds one of the EVENT_ constants; an unset field reads as 0, which matches neither.
     */
    public int type; // 10: enrollment, 20: verification
    public String sender;
    public String timestamp;
    public String subjectId;

    /**
     * rc and xrc are plain ints that default to 0 when unset.
     */
    public int rc;
    public int xrc;

    public String template;
    public String image;
    public String thumbnail;

    public String reference;

    @Override
    public String toString() {
        return "XBIOEvent{" +
                "type=" + type +
                ", sender='" + sender + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", subjectId='" + subjectId + '\'' +
                ", rc=" + rc +
                ", xrc=" + xrc +
                ", template='" + template + '\'' +
                ", image='" + image + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", reference='" + reference + '\'' +
                '}';
    }

    public String getImage() {
        return image;
    }

    public int getRc() {
        return rc;
    }

    public String getReference() {
        return reference;
    }

    public String getSender() {
        return sender;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTemplate() {
        return template;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getXrc() {
        return xrc;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setXrc(int xrc) {
        this.xrc = xrc;
    }
}
