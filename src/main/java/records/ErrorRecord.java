package records;

import com.android.apksig.ApkVerificationIssue;

/** apksig's ApkVerificationIssue: an issue id and its parameters. */
public final class ErrorRecord extends ApkVerificationIssue {
    public ErrorRecord(int issueId, Object[] params) {
        super(issueId, params);
    }
}
