/*
 * Builds OAuth authorization headers and access-token query parameters from encrypted credential
 * records. At construction each key selects a configuration blob, which a CidData decrypts with a
 * DES key derived from an MD5 of the context's environment seed and the blob's first three
 * characters, then splits into fixed-length parts. For each request, getTkData finds the record
 * for a cid, optionally checks its digest against the allowed set, decodes the cid body with it
 * and splits the result into the pieces that OAuthBuilder and the signer take.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.IAppContext;
import android.util.SparseArray;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.oauth.OAuthBuilder;
import com.evbetia.player.util.oauth.OAuthSigner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class OAuthParamBuilder {

	private IAppContext appContext = null;

	SparseArray<CidData> cids = new SparseArray<CidData>();

	// valid or verified cid set
	Set<String> valcid = null;

	int[] keys = null;

	public OAuthParamBuilder(IAppContext appContext, int[] keys, String[] valcid) {
		this.appContext = appContext;
		this.keys = keys;
		if (valcid != null) {
			this.valcid = new HashSet<String>(Arrays.asList(valcid));
		}
		initSeed();
	}

	/**
	 * Packs the cid's last two characters into the low and high 16 bits of an int, the same
	 * packing addCidPx applies to a blob's first two characters.
	 */
	private final int cidIdx(String cid) {
		return ((cid.charAt(cid.length() - 2)) | ((cid.charAt(cid.length() - 1)) << 16));
	}

	private void addCidPx(String cid) {
		cids.put(cid.charAt(0) | (cid.charAt(1) << 16), new CidData(cid));
	}

	private void initSeed() {
		for (int i : keys) {
			// Bits 24 to 27 of each key, minus one, give the blob index, so a nibble of 3 reads
			// blob 2.
			addCidPx(appContext.getConfBin(((i >> 24) & 0xf) - 1));
		}
	}

	private CidData getCidData(String cid) {
		CidData cdata = cids.get(cidIdx(cid));
		// With no record under the packed key, each record is tried in turn and the first whose
		// decode of the cid body doesn't throw is used; if none succeeds, an exception is thrown.
		if (cdata == null) {
			for (int i = 0; i < cids.size(); i++) {
				try {
					// this is blind check
					CidData ii = cids.valueAt(i);
					Strings.cdecode(ii.cl, cid.substring(0, cid.length() - 2))
							.toString();
					cdata = ii;
					break;
				} catch (Exception e) {
					continue;
				}
			}
			if (cdata == null) {
				throw new RuntimeException("no cid data");
			} else {
				return cdata;
			}
		} else {
			return cdata;
		}
	}

	private TkData getTkData(String cid) {
		CidData cadata = getCidData(cid);
		if (cadata == null)
			throw new RuntimeException("no cid data");

		// check cid data against the valid set
		if (valcid != null) {
			// The allowed set holds MD5 hex digests of the record's three parts concatenated; a
			// null set skips this check.
			String ipt = cadata.ck + cadata.sk + cadata.cl;
			if (!valcid.contains(DigestUtils.md5Hex(ipt))) {
				throw new RuntimeException("cid data mismatch");
			}
		}

		TkData tkdata = new TkData();
		tkdata.ck.append(cadata.ck);
		tkdata.sk.append(cadata.sk);

		String cdata = Strings.cdecode(cadata.cl,
				cid.substring(0, cid.length() - 2)).toString();

		// Layout: a prefix, two skipped characters, an underscore, ak followed by as, then two hex
		// digits giving the length of ak; for example "abcXY_tokensecr06" gives cd "abc", ak
		// "tokens" and as "ecr".
		int us = cdata.indexOf('_');
		String etk = cdata.substring(us + 1, cdata.length() - 2);
		int kl = Integer.parseInt(cdata.substring(cdata.length() - 2), 16);

		tkdata.ak.append(etk.substring(0, kl));
		tkdata.as.append(etk.substring(kl));

		tkdata.cd.append(cdata.substring(0, us - 2));

		return tkdata;
	}

	public String buildOAuthHeader(String url, String cid) throws Exception {
		TkData tkdata = getTkData(cid);

		final OAuthBuilder oab = new OAuthBuilder(appContext);
		oab.tk = tkdata.ak.toString();
		oab.cd = tkdata.cd;
		oab.version = "1.0";

		final String sk = tkdata.sk.toString();

		oab.ck = tkdata.ck;

		// Anonymous OAuthSigner whose instance initializer fills its cs and ts fields from the
		// record's sk and the decoded as.
		oab.signer = new OAuthSigner() {
			{
				this.cs = sk;
				this.ts = tkdata.as.toString();
			}
		};

		return oab.buildAuthorizationHeader(url);
	}

	public String getOauthParameters(String cid) {
		TkData tkdata = getTkData(cid);
		// "access_token" is 12 characters long, so inserting "=" at index 12 produces
		// "access_token=" followed by ak.
		tkdata.ak.insert(0, "access_token");
		tkdata.ak.insert(12, "=");
		return tkdata.ak.toString();
	}

	private static final class TkData {
		StringBuilder ak = new StringBuilder();
		StringBuilder as = new StringBuilder();
		StringBuilder ck = new StringBuilder();
		StringBuilder sk = new StringBuilder();
		StringBuilder cd = new StringBuilder();
	}

	private final class CidData {
		String ck;
		String sk;
		String cl;

		public CidData(String cp) {
			try {
				int[] seeds = appContext.getEnvSeed();
				String enc = new String(new byte[] { 'D', 'E', 'S' });
				byte[] seed = new byte[seeds.length + 3];
				for (int i = 0; i < seeds.length; i++) {
					seed[i] = (byte) seeds[i];
				}
				// The key input is the environment seed, each value cast to a byte, followed by
				// the blob's first three characters; DESKeySpec uses the first 8 of the 16 MD5
				// bytes, and everything after those three characters is Base64 ciphertext.
				seed[seeds.length] = (byte) cp.charAt(0);
				seed[seeds.length + 1] = (byte) cp.charAt(1);
				seed[seeds.length + 2] = (byte) cp.charAt(2);

				// derive the key from the env seed and the cid prefix
				MessageDigest md = MessageDigest.getInstance("MD5");
				seed = md.digest(seed);

				DESKeySpec desSpec = new DESKeySpec(seed);
				SecretKeyFactory skf = SecretKeyFactory.getInstance(enc);
				SecretKey sk = skf.generateSecret(desSpec);

				Cipher cf = Cipher.getInstance(enc);
				cf.init(Cipher.DECRYPT_MODE, sk);
				byte[] da = cf.doFinal(Strings.base64Decode(cp.substring(3)));
				// if got here, it's OK
				String ss = new String(da);
				// The plaintext is cut at fixed offsets into 25 characters, 50 characters and the
				// remainder; a shorter plaintext throws, and the exception is wrapped below.
				this.ck = ss.substring(0, 25);
				this.sk = ss.substring(25, 75);
				this.cl = ss.substring(75);

			} catch (Throwable e) {
				throw new RuntimeException("unexpected error", e);
			}
		}
	}
}
