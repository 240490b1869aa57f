// Stand-in for the AEVI SDK's AeviService: marks a service that an AeviServiceProvider hands out.
package com.telbelia.helpers.services;

public interface AeviService {
}
