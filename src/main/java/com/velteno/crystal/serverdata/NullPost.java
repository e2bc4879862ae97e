/*
 * A request to the given URL that shouldPost always marks for posting; this class sets no post
 * data.
 */
package com.velteno.crystal.serverdata;

public class NullPost extends AbstractServerData {
	public NullPost(String url) {
		super();
		_type = AbstractServerDataType.NullPost;
		setUrl(url);
	}

	@Override
	public boolean shouldPost() {
		return true;
	}
}
