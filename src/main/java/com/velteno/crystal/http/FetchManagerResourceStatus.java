/*
 * States a fetcher can report for a requested resource.
 */
package com.velteno.crystal.http;

public enum FetchManagerResourceStatus 
{
    ResourceUnavailable,
    ResourceAvailable,
    ResourceUpdating,
    BadRequest;
}
