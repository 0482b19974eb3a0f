package metadata

/**
 * The user metadata that MetadataHolder holds.
 */
class UserMetadata
