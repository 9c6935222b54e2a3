/*
 * Carries the single path that GameCache writes to and reads from cfg files.
 */
package com.galtenor.open;

final class CacheEntry
{
  String path;
}
