// Part of the alert server stand-in (see AlertServer): one anonymous tip in the mailer's outbox,
// as SendTipActivity sends it (query fields FRMNME, TOADR, SUBJ, MSG, ATT; an uploaded file).
package alertserver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Tip {
    private final Map<String, String> fields;
    private final byte[] attachment;
    private final boolean secure;

    Tip(Map<String, String> fields, byte[] attachment, boolean secure) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
        this.attachment = attachment;
        this.secure = secure;
    }

    /** Whether the tip came over https. */
    public boolean secure() {
        return secure;
    }

    /** The decoded query fields, in the order sent. */
    public Map<String, String> fields() {
        return fields;
    }

    public String field(String name) {
        return fields.get(name);
    }

    /** The uploaded file's bytes, or null for a tip sent without one. */
    public byte[] attachment() {
        return attachment == null ? null : attachment.clone();
    }

    @Override
    public String toString() {
        return "Tip" + fields + (attachment == null ? "" : " + " + attachment.length + " bytes");
    }
}
