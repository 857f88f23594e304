package com.dravanix.integrations.microsoft.graph.application;

import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import io.vavr.control.Either;

/**
 * Reads documents from the Microsoft Graph API.
 */
public interface GraphReader
{
	/**
	 * The document Microsoft answers with, or the {@code GraphFailure} that kept it from
	 * being read.
	 */
	Either<GraphFailure, String> read(AccessToken accessToken, GraphPath path);
}
