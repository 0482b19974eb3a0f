/*
 * Value holder for a nullable installation id and auth token, whose equality, hash and text form
 * all use both fields, so equal pairs behave as one map key.
 */
package installation

/**
 * Holds a Firebase installation id and its auth token.
 */
class InstallationId(val fid: String?, val authToken: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallationId) return false

        if (fid != other.fid) return false
        if (authToken != other.authToken) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fid?.hashCode() ?: 0
        // Null fields hash as 0, so when both fields are null the hash is 31*0+0 = 0.
        result = 31 * result + (authToken?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FirebaseInstallationId(fid=$fid, authToken=$authToken)"
    }


}
