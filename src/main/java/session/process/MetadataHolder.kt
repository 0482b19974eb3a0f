package session.process

import metadata.UserMetadata

/**
 * Holds the user metadata.
 */
class MetadataHolder(private val userMetadata: UserMetadata)
{

}
