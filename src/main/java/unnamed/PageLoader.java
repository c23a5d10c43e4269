/*
 * Turns server output into a laid-out page on an HtmlPage. parseDocument lexes a markup stream,
 * picks WML or XHTML from its prolog and hands the lexer to the matching parser, then waits for
 * sub-loads and applies timer, forward or refresh events. parseAll instead reads a framed packet
 * stream: page packets run a compact binary command script through runScript, and resource packets
 * attach image bytes to the items that script created, linked by decimal image ids in resourceMap.
 * parseResponse and the readList helpers decode protobuf-style messages into Asset trees shaped by
 * template nodes, and store server settings and cached entries.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

// Handles loading of in-browser web pages and parsing the content
public final class PageLoader {
	/**
	 * Target of every layout call; the parsers, the script interpreter and redirect handling all
	 * write into it.
	 */
	private HtmlPage renderer = null;
	/**
	 * Response stream read only by parseResponse; closed together with stream.
	 */
	private DataInputStream input = null;
	/**
	 * Document or packet stream: parseDocument lexes it and readPackets decodes it, and the nested
	 * inflate and push readers wrap it directly rather than the current DataInputStream.
	 */
	private BoundedInputStream stream = null;
	/**
	 * Length of the last page packet's content, which sizes the renderer cache, the memory request
	 * and the inflater.
	 */
	private int sequence = 1;
	private int byteCount = 1;
	private int chunkCount = 0;
	private BrowserScreen2 host = null;
	private BrowserTab navigator = null;
	/**
	 * The request being loaded; many paths check it for null before reading its charset, phase or
	 * sub-request.
	 */
	public Cancelable page = null;
	/**
	 * Download request built from the dw and dl_ commands: 0 address, 1 referer, 2 cookie, 3 file
	 * name, 4 fixed marker, 5 method, 6 body, 7 headers.
	 */
	private String[] downloadParams = null;
	/**
	 * -1 until a download_type command picks 0 or 1; while it is -1 a dwcookie command dispatches
	 * nothing.
	 */
	private int downloadMode = -1;
	private XhtmlParser xhtmlParser = null;
	private WmlParser wmlParser = null;
	/**
	 * Option bits tested with StringUtil.hasFlag: 2 keeps site bar commands from changing the tab,
	 * 4 makes text widths always measured.
	 */
	public int flags = 0;
	/**
	 * Image id as a decimal string to {cache key, max age in seconds}, filled by loadCachedImage;
	 * readPackets stores arriving bytes only for ids listed here.
	 */
	private Hashtable cachedResources = null;
	/**
	 * Host of page.url, computed on the first cacheable resource and passed to every later
	 * ResourceCache.put.
	 */
	private String baseUrl = null;
	/**
	 * True when the last anchor definition matched the request's own anchor bytes; links opened
	 * then record the renderer's element index and cursor y.
	 */
	private boolean inlineMode = false;
	// y of the line the script placed the last item on; -1 before the first
	private int lineY = -1;
	/**
	 * Image id as a decimal string to {int[]{renderer item id}, source address bytes}, filled by
	 * runScript and read by readPackets to route resource bytes.
	 */
	private Hashtable resourceMap = null;
	/**
	 * Stack of {id, value} pairs shared by all loaders through the static field; runScript
	 * replaces it at each start and findStackValue searches it.
	 */
	private static Vector anchorList = null;

	/**
	 * Same as the full constructor with flags 0.
	 */
	public PageLoader(BrowserScreen2 host, BrowserTab nav, HtmlPage renderer, DataInputStream input, BoundedInputStream staticInput) {
		this(host, nav, renderer, input, staticInput, 0);
	}

	/**
	 * Only stores references; nothing is read until parseDocument, parseAll or parseResponse runs.
	 */
	public PageLoader(BrowserScreen2 host, BrowserTab nav, HtmlPage renderer, DataInputStream input, BoundedInputStream staticInput, int flags) {
		this.renderer = renderer;
		this.input = input;
		this.stream = staticInput;
		this.host = host;
		this.navigator = nav;
		this.flags = flags;
	}

	// Caches asset states into this loader instance
	public final void setCacheState(Object[] cacheEntry) {
		// Index 0 becomes cachedResources and index 1 resourceMap; a null entry leaves both as
		// they were. readPackets and runScript read and fill these tables, so this is called
		// before parseAll.
		if (cacheEntry != null) {
			cachedResources = (Hashtable) cacheEntry[0];
			resourceMap = (Hashtable) cacheEntry[1];
		}
	}

	// Closes all opened resources and releases allocated memory
	public final void release() {
		// Parsers are released before the streams they read are closed.
		if (xhtmlParser != null) {
			xhtmlParser.release();
			xhtmlParser = null;
		}

		if (wmlParser != null) {
			wmlParser.release();
			wmlParser = null;
		}

		navigator = null;
		host = null;
		downloadParams = null;
		baseUrl = null;
		closeStreams();
	}

	// Closes the document streams
	private final void closeStreams() {
		// Both fields are nulled after closing, so later calls see null fields.
		StringUtil.close((InputStream) input);
		input = null;
		StringUtil.close(stream);
		stream = null;
	}

	// Detects the document type and parses the HTML or WML document
	public final int parseDocument(int mode) {
		// Result codes: 1 parsed, -1 no document type found, -2 unsupported encoding. docType 0
		// means unknown, 1 WML, 2 XHTML.
		int result = 1;
		HtmlLexer lexer = null;
		int docType = 0;

		// Modes 1 to 5 assume XHTML unless the prolog says WML; mode 6 skips the scan and always
		// uses the WML parser.
		if (mode > 0 && mode <= 5) {
			docType = 2;
		}

		try {
			if (host != null) {
				// Mode 1 asks the host for 64 KiB of room, every other mode for 128 KiB.
				host.ensureMemory(mode == 1 ? 0x10000 : 0x20000);
			}

			lexer = new HtmlLexer();
			// The request's charset, if any, goes to the lexer; an encoding attribute in the
			// prolog is applied only while lexer.encoding is still empty.
			String charset = page == null ? null : page.charset;

			lexer.open(stream, charset);
			lexer.setMode(0);
			lexer.next();

			// Scan the prolog until the first element, the end or a closing token
			scan:
			while (mode != 6) {
				try {
					// An OutOfMemoryError below leaves the lexer on the same token, so after the
					// host frees memory the loop retries that token instead of skipping it.
					int type = lexer.type;

					switch (type) {
						// Types 1 and 2 stop the scan without advancing, so the chosen parser
						// starts on that token; a start tag named wml in any case selects WML.
						case 1:
							break scan;

						case 2:
							String tagName = lexer.name;

							if (StringUtil.isNotEmpty(tagName) && tagName.toLowerCase().equals("wml")) {
								docType = 1;
							}

							break scan;

						// Type 3 is consumed before stopping, so the parser starts after it.
						case 3:
							lexer.next();
							break scan;

						// Type 998 carries attributes and always marks the document as XHTML; its
						// encoding attribute switches how the lexer decodes stream.
						case 998:
							docType = 2;
							int attrCount = lexer.attributeCount;

							for (int idx = 0; idx < attrCount; idx++) {
								String key = lexer.attributeName(idx);
								String value = lexer.attributeValue(idx);

								if ("encoding".equals(key)) {
									if (StringUtil.isEmpty(lexer.encoding)) {
										lexer.changeEncoding(stream, value);
										lexer.encoding = value;

										// windows-1256 is refused by throwing, which the outer
										// catch turns into result -2.
										if (StringUtil.matches("windows-1256", lexer.encoding)) {
											throw new UnsupportedEncodingException();
										}
									}
								}
							}

							lexer.next();
							continue;

						default:
							// Only type 10 text is examined; wml anywhere in it selects WML, but
							// the xhtml-mobile10.dtd test runs second and wins when both match.
							String text = lexer.text();

							if (StringUtil.isNotEmpty(text) && type == 10) {
								if (text.indexOf("wml") != -1) {
									docType = 1;
								}

								if (text.indexOf("xhtml-mobile10.dtd") != -1) {
									docType = 2;
								}
							}

							lexer.next();
							continue;
					}
				} catch (OutOfMemoryError e) {
					if (host != null) {
						host.ensureMemory(131072);
					}
				}
			}

			// Layout begins only after the prolog scan; the unsupported-encoding exit skips it,
			// while endPage still runs.
			renderer.beginLayout(0);

			// mode 6 is tested before docType, so it uses the WML parser even for an XHTML prolog.
			if (docType == 1 || mode == 6) {
				renderer.setContext(2, 2);
				result = parseWml(lexer);
			} else if (docType == 2) {
				renderer.setContext(2, 3);
				result = parseXhtml(lexer);
			} else if (docType == 0) {
				// An unknown type gets only beginLayout and reports -1.
				result = -1;
			}
		} catch (Exception e) {
			// Other exceptions keep result 1, except that in mode 6 any RuntimeException also
			// counts as -2.
			if (e instanceof UnsupportedEncodingException || (mode == 6 && e instanceof RuntimeException)) {
				result = -2;
			}
		} catch (OutOfMemoryError e) {
			// The OutOfMemoryError path keeps result 1 after asking the host for 128 KiB.
			host.ensureMemory(131072);
		} finally {
			// The lexer is closed here only when no parser took it or the encoding failed.
			if (lexer != null && (docType == 0 || result == -2)) {
				lexer.close();
			}

			// endPage runs on every path, so the streams are closed even after errors.
			endPage();
		}

		// Modes 3 to 5 always report 1, hiding failures from the caller.
		if (mode >= 3 && mode <= 5) {
			return 1;
		}

		return result;
	}

	// Finalizes page rendering and releases the streams
	private void endPage() {
		// flushPage runs before endLayout; update flag 7 on the renderer suppresses endLayout.
		flushPage();
		if (renderer != null) {
			if (!renderer.hasUpdateFlag(7)) {
				renderer.endLayout(0);
			}
		}
		closeStreams();
	}

	// Parses and renders an XHTML document
	private int parseXhtml(HtmlLexer lexer) {
		int result = 1;
		// Kept in a field so release can also free it; the finally block frees it and nulls the
		// field.
		xhtmlParser = new XhtmlParser(renderer, page, lexer, this);

		try {
			// Any Throwable from parsing is swallowed; only an UnsupportedEncodingException
			// changes the result, to -2.
			xhtmlParser.parse(stream, renderer.url);
			renderer.finishParse();
		} catch (Throwable error) {
			if (error instanceof UnsupportedEncodingException) {
				result = -2;
			}
		} finally {
			// Even after a parse failure, the sub-request is awaited and the parser's events are
			// applied; errors here are ignored so the parser is still released.
			try {
				if (page != null) {
					awaitLoad(page.subRequest);
				}

				renderer.events = xhtmlParser.events;
				// XHTML passes no WML parser, so a timer's delay is never prefixed to its target.
				handleRedirect((WmlParser) null);
			} catch (Throwable error) {
			}

			if (xhtmlParser != null) {
				xhtmlParser.release();
				xhtmlParser = null;
			}
		}

		return result;
	}

	// Parses and renders a WML document
	private int parseWml(HtmlLexer lexer) {
		int result = 1;
		wmlParser = new WmlParser(renderer, page, lexer, this);

		try {
			// The WML parser receives the request's wmlCharset, not the charset used for the
			// prolog scan.
			wmlParser.parse(stream, page == null ? null : page.wmlCharset);
		} catch (Throwable error) {
			if (error instanceof UnsupportedEncodingException) {
				result = -2;
			}
		} finally {
			try {
				if (page != null) {
					awaitLoad(page.subRequest);
				}

				renderer.events = wmlParser.events;
				// Passing the parser lets handleRedirect prefix its timerValue to a timer's
				// target.
				handleRedirect(wmlParser);
			} catch (Throwable error) {
			}

			if (wmlParser != null) {
				wmlParser.release();
				wmlParser = null;
			}
		}

		return result;
	}

	// Waits for asynchronous loading threads to finalize
	private void awaitLoad(Cancelable pageToLoad) {
		// A request in load state 2 is finished before the sub-request is examined.
		if (page != null && page.loadState == 2) {
			page.finish();
		}

		// Nothing is awaited without a sub-request that has a resource table.
		if (pageToLoad == null || pageToLoad.resources == null) {
			return;
		}

		// With resources pending and image mode not 0, the request moves to phase 3.
		if ((pageToLoad.resources.size() > 0) && (Settings.imageMode != 0)) {
			page.setPhase(3);
		}

		try {
			// syncState 1 and notify wake the thread waiting on the sub-request's lock; the loop
			// below waits until syncState becomes 2.
			synchronized (pageToLoad.lock) {
				pageToLoad.syncState = 1;
				pageToLoad.lock.notify();
			}
		} catch (Exception e) {
		}

		// status starts at -1 so the first progress value counts as a change.
		int status = -1;
		renderer.loadState[1] = 0;

		while (true) {
			try {
				// When progress has changed and the renderer accepts a timer step, the new value
				// is recorded without sleeping; otherwise the thread sleeps 50 ms. Any Throwable,
				// such as an interrupt, ends the wait.
				if (status != pageToLoad.progress && renderer.tryAdvanceTimer()) {
					status = pageToLoad.progress;
				} else {
					Thread.sleep(50L);
				}
			} catch (Throwable error) {
				break;
			}

			if (pageToLoad.syncState == 2) {
				break;
			}
		}

		// The sub-request's traffic is added to the request and the sub-request dropped, so it is
		// counted once.
		if (page != null && page.subRequest != null) {
			page.trafficBytes += page.subRequest.trafficBytes;
			page.subRequest = null;
		}
	}

	// Handles timer, forward and refresh events of the page
	private final void handleRedirect(WmlParser redirectData) {
		// Item2 entries are named events; String entries have the form type|content.
		if (renderer.events == null || renderer.events.size() == 0) {
			return;
		}

		int size = renderer.events.size();
		boolean isTimer = false;
		boolean isForward = false;
		Item2 timerEvent = null;
		String redirectByMeta = null;

		// The first ontimer item, or onenterforward item with an index, stops the scan; a refresh
		// string does not, so a later timer item still takes over. Example: "Refresh|5;url=/next"
		// gives type refresh and content "5;url=/next".
		int idx = 0;
		while (idx < size) {
			Object obj;
			if ((obj = renderer.events.elementAt(idx)) instanceof Item2) {
				timerEvent = (Item2) obj;
				if ("ontimer".equals(timerEvent.name)) {
					isTimer = true;
					break;
				}

				if ("onenterforward".equals(timerEvent.name) && timerEvent.index != -1) {
					isForward = true;
					break;
				}
				// A non-matching item must not leave timerEvent set, or its index would be used
				// below.
				timerEvent = null;
			} else if (obj instanceof String) {
				String meta = (String) obj;
				int pipeIdx = meta.indexOf('|');

				if (pipeIdx != -1) {
					String type = meta.substring(0, pipeIdx).toLowerCase();
					String content = meta.substring(pipeIdx + 1, meta.length());

					if (type.equals("refresh")) {
						redirectByMeta = content;
						isTimer = true;
					}
				}
			}
			idx++;
		}

		// Any timer or refresh pushes the current page address as an entry before the target is
		// chosen.
		if (isTimer) {
			Cancelable.pushEntry(new StringUtil(renderer.url).value, 0);
		}

		// Without a timer or forward event the request fields stay unchanged.
		if (!isTimer && !isForward) {
			return;
		}

		String url = null;
		String[] params = null;
		String[] vals = null;
		int ver = 0;

		// The event's index names a page entry whose node values hold the target: index 0 the
		// href, 5 and 6 parameter names and values, and element 2 of the int array at 9 the
		// request method.
		if (timerEvent != null && timerEvent.index != -1) {
			NavigationController events = renderer.pageEntries;
			Vector linkData;

			if ((linkData = renderer.pageEntries.getNodeList(timerEvent.index)) != null) {
				Object[] linkInfo = events.getNodeValues(linkData);
				url = StringUtil.resolveUrl(renderer.url, (String) linkInfo[0]);

				// Links through the gateway proxy go back to the page itself
				if (url != null && url.startsWith("http://10.0.0.172")) {
					url = page.url;
					page.forward = true;
				}

				if (redirectData != null && redirectData.timerValue != -1L && url != null && isTimer) {
					StringBuffer sb = new StringBuffer();
					sb.append(redirectData.timerValue);
					sb.append(";");
					sb.append(url);
					url = sb.toString();
				}

				params = (String[]) linkInfo[5];
				vals = (String[]) linkInfo[6];
				ver = ((int[]) linkInfo[9])[2];
			}
		} else if (redirectByMeta != null) {
			url = redirectByMeta;
		}

		// The request is rewritten in place even when no address was found, in which case url
		// becomes null.
		page.previousUrl = page.url;
		page.url = url;
		page.timer = isTimer;
		page.forward = isForward;
		page.paramNames = params;
		page.paramValues = vals;
		page.method = (byte) ver;

		// Renderer event 19 is posted only for timers.
		if (isTimer) {
			renderer.postEvent(19);
		}
	}

	// Starts parse loop
	public final void parseAll() {
		try {
			// Every error in packet reading is swallowed; the streams are closed in all cases.
			readPackets(stream);
		} catch (Throwable error) {
		} finally {
			closeStreams();
		}
	}

	// Parse packets from the network stream
	private void readPackets(InputStream source) {
		// Also called recursively for inflated and push sub-streams; each level reads packets
		// until type -1, end of input, an error or an inactive request.
		DataInputStream dataIn = new DataInputStream(source);

		try {
			// Asks the browser for 128 KiB of room before the first packet.
			WebClient.browser.ensureMemory(0x20000);

			while (true) {
				// Checked before each packet, so an inactive request stops reading at the next
				// packet boundary.
				if (page != null && !page.isActive()) {
					return;
				}

				// Each packet starts with an int type; most then carry an int length and a UTF
				// name.
				int packetType = dataIn.readInt();
				int embedded;

				switch (packetType) {
					case -1:
						return;

					case 2:
					case 10010:
					case 10011:
					case 10012:
					case 10015: {
						// Resource packet: length, name, then that many bytes. prevByteCount lets
						// a failure skip what a broken read left behind.
						int byteLength = 0;
						int prevByteCount = 0;

						try {
							byteLength = dataIn.readInt();
							byteCount += byteLength;
							chunkCount++;

							// The first resource moves a request from phase 2 to 3.
							if (page != null && page.phase == 2) {
								page.setPhase(3);
							}

							String name = dataIn.readUTF();

							// When the host cannot free twice the length plus 64 KiB and the
							// device is short of the length plus 5 KiB, the bytes are skipped: the
							// resource is lost but the stream stays aligned.
							if (!host.ensureMemory((byteLength << 1) + 0x10000) && Device.isLowMemory(byteLength + 5120)) {
								dataIn.skipBytes(byteLength);
								continue;
							}

							try {
								prevByteCount = page.counters[0];
								// The read buffer is 8 KiB for network type 2 and 2 KiB otherwise.
								byte[] packetBytes = StringUtil.readBytes(dataIn, byteLength, page.networkType == 2 ? 8192 : 2048);

								// Favicons become records on the page entries, the renderer keeps
								// the record id, and they bypass the image cache.
								if (StringUtil.isNotEmpty(name) && name.startsWith("ext:favicon")) {
									renderer.faviconId = (short) renderer.pageEntries.findOrAddRecord(StringUtil.toBytes(name), packetBytes);
									continue;
								}

								// The name is the decimal image id runScript registered; an
								// unregistered name attaches to no item but may still be cached
								// below.
								Object[] stringList = (Object[]) resourceMap.get(name);
								int mode = 1;

								if (stringList != null) {
									int resourceId = ((int[]) stringList[0])[0];

									// Type 10015 is stored as compound data with cache mode 6, all
									// other types as plain bytes with mode 1.
									if (packetType == 10015) {
										mode = 6;
										renderer.pageEntries.cacheCompound(resourceId, packetBytes);
									} else {
										mode = 1;
										renderer.pageEntries.cacheBytes(resourceId, packetBytes);
									}
									// The image is named by its address from now on (view and save image read it)
									renderer.pageEntries.setRecord(resourceId, (byte[]) stringList[1]);
								}

								// Only ids listed in cachedResources reach ResourceCache; their
								// max age is in seconds, so 3600 is stored as 3600000 ms.
								if (ResourceCache.isCacheable(mode, packetBytes) && cachedResources != null) {
									if (baseUrl == null) {
										baseUrl = StringUtil.getHost(page.url);
									}

									long[] cacheVal;

									if ((cacheVal = (long[]) cachedResources.get(name)) != null) {
										ResourceCache.put(mode, new Long(cacheVal[0]), packetBytes, cacheVal[1] * 1000L, baseUrl);
									}
								}
								continue;
							} catch (OutOfMemoryError e) {
								host.ensureMemory((byteLength << 1) + 0x20000);
								continue;
							}
						} catch (OutOfMemoryError e) {
							host.ensureMemory((byteLength << 1) + 0x20000);
							continue;
						} catch (Throwable throwable) {
							// Skip what is left of a broken resource
							try {
								int skipBytes;
								// Skip = counter before the read + length − counter now; for
								// example 1000 + 500 − 1200 skips 300 bytes. Nothing is skipped
								// when the counter was 0 or no length was read.
								if (prevByteCount != 0 && byteLength != 0 && (skipBytes = prevByteCount + byteLength - page.counters[0]) > 0) {
									this.stream.skip(skipBytes);
								}
							} catch (Exception e) {
							}
							continue;
						}
					}

					// Page packets: 20008 and 20011 also post renderer event 2 and fall through to
					// 20012; only 20008 is compressed.
					case 20008:
					case 20011:
						renderer.postEvent(2);
					case 20012:
						boolean compressed = packetType == 20008;
						// sequence is the content length, used for the cache size, the memory
						// request and the inflater.
						sequence = dataIn.readInt();
						String contentType = dataIn.readUTF();
						int mimeType = 1;

						// media:wml selects content type 2, media:xhtml 3, anything else 1.
						if (contentType.indexOf("media:wml") != -1) {
							mimeType = 2;
						} else if (contentType.indexOf("media:xhtml") != -1) {
							mimeType = 3;
						}

						renderer.beginLayout(0);
						renderer.setContext(1, mimeType);
						renderer.setStage(2);
						renderer.resizeCache((long) sequence);

						try {
							DataInputStream contentStream = dataIn;
							// One int ahead of the content is read and ignored.
							contentStream.readInt();
							// Asks for four bytes per content byte plus 64 KiB; 10000 bytes asks
							// for 105536.
							WebClient.browser.ensureMemory((sequence << 2) + 0x10000);

							// The inflater wraps this.stream with its length set to sequence.
							if (compressed) {
								InflateStream inflater = new InflateStream(this.stream);
								inflater.length = sequence;
								contentStream = new DataInputStream(inflater);
							}
							// Script errors are swallowed; the break returns to the packet loop
							// for the next packet.
							runScript(contentStream);
						} catch (Throwable e) {
						}
						break;

					// 40001 holds a compressed packet stream: after length and name, packets are
					// read recursively through an inflater over this.stream.
					case 40001:
						try {
							embedded = dataIn.readInt();
							dataIn.readUTF();
							InflateStream decomp = new InflateStream(this.stream);
							decomp.length = embedded;
							readPackets(decomp);
						} catch (Exception e) {
						}
						break;

					// 40004 reads the following packets through a PushStream over this.stream.
					case 40004:
						try {
							dataIn.readInt();
							dataIn.readUTF();
							readPackets(new PushStream(this.stream));
						} catch (Exception e) {
						}
						break;

					// Other types are skipped by their length, so unknown packet types keep the
					// stream aligned.
					default:
						embedded = dataIn.readInt();
						dataIn.readUTF();
						dataIn.skip(embedded);
						break;
				}
			}
		} catch (OutOfMemoryError e) {
			host.ensureMemory(131072);
		} catch (Throwable e) {
		}
	}

	// Finishes rendering page logic
	public final void flushPage() {
		// Loading stops first; pending page entries are loaded only when a focus index is set,
		// then the tab is refreshed.
		renderer.stopLoading();
		if (renderer.focusIndex != -1) {
			renderer.pageEntries.loadPending();
		}
		if (navigator != null) {
			navigator.refresh();
		}
	}

	// Decodes a command and its value from bytes
	private void processBytes(byte[] commandBytes, byte[] valueBytes) {
		// Commands sent in a page script go through here with isDirect false, so the direct-only
		// group is never run for them.
		try {
			String command = StringUtil.decode(commandBytes);
			String value = StringUtil.decode(valueBytes);
			dispatchCommand(command, value, false);
		} catch (Exception e) {
		}
	}

	// Executes a command
	public final void handleCommand(String command, String parameter) {
		// Direct calls may also run the commands of the first group below.
		dispatchCommand(command, parameter, true);
	}

	// Handles command
	private void dispatchCommand(String cmdRaw, String paramRaw, boolean isDirect) {
		try {
			// Commands match case-insensitively, parameters are used as given, and any exception,
			// such as from a null parameter, is swallowed.
			String command = cmdRaw.toLowerCase();
			String parameter = paramRaw;

			// Commands only accepted when called directly
			if (isDirect) {
				// These branches do not return, so a direct command also passes the shared checks
				// below, where none of these names match.
				if ("show_model".equals(command)) {
					host.getPreferences();
					NaviCache.showModel(renderer, parameter);
				} else if ("show_ad2".equals(command)) {
					host.getPreferences().showAd(renderer, parameter);
				} else if (command.equals("download_prompt")) {
					// The parameter must equal one word exactly, so at most one bit is set: prompt
					// 1, install 2, open 4, save 8, transform 16, anything else 0.
					int mode = 0;

					if (parameter.equals("prompt")) {
						mode = 1;
					}
					if (parameter.equals("install")) {
						mode |= 2;
					}
					if (parameter.equals("open")) {
						mode |= 4;
					}
					if (parameter.equals("save")) {
						mode |= 8;
					}
					if (parameter.equals("transform")) {
						mode |= 16;
					}

					host.getPreferences();
					NaviCache.setDownloadPrompt(renderer, mode);
				} else if ("foldstart".equals(command)) {
					// name:open opens the fold with state 0; a bare name or any other suffix gives
					// state 1. Example: menu:open gives name menu, state 0.
					int foldState = 1;
					String name = parameter;

					if (name.indexOf(":") != -1) {
						String[] parts = StringUtil.split(name, ":");
						name = parts[0];

						if ("open".equals(parts[1])) {
							foldState = 0;
						}
					}

					host.getPreferences();
					NaviCache.addFold(renderer, name, foldState);
				} else if ("foldend".equals(command)) {
					renderer.popNode();
				} else if ("show_lp".equals(command)) {
					host.getPreferences().showLandingPage(renderer, parameter, host);
				} else if (command.equals("pt")) {
					host.getPreferences();
					NaviCache.handlePt(renderer, parameter);
				}
			}

			// The parameter goes to the renderer's jump schedule and nothing else runs.
			if ("sleep_and_jump".equals(command)) {
				renderer.scheduleJump(parameter);
				return;
			}

			// Allowed when there is no request or NaviCache allows a site bar for the renderer's
			// address; a deck of -1 means nothing was added.
			if ("show_site_bar".equals(command) && (page == null || renderer != null && NaviCache.isSiteBarAllowed(renderer.url))) {
				int deck = host.addSiteBar(parameter, renderer);

				if (deck != -1) {
					renderer.renderFlags |= 4;

					// Without option bit 2 the current item is selected at the new deck and placed
					// in the tab, replacing the renderer's slot or appended when the renderer is
					// not there.
					if (!StringUtil.hasFlag(flags, 2)) {
						HtmlPage entry = host.currentPage().getCurrentItem();
						navigator.setSelectedIndex(entry, deck);
						int idx = navigator.indexOf(renderer);

						if (idx == -1) {
							navigator.addItem(entry);
						} else {
							navigator.setItem(idx, entry);
						}
					}
				}
				return;
			}

			// Download fields may arrive in any order; whichever comes first creates the array.
			if ("dwurl".equals(command)) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[0] = parameter;
			} else if (command.equals("dwreferer")) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[1] = parameter;
			} else if (command.equals("dwfilename")) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[3] = parameter;
			} else if (command.equals("dl_method")) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[5] = parameter;
			} else if (command.equals("dl_bodydata")) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[6] = parameter;
			} else if (command.equals("dl_headers")) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[7] = parameter;
			} else if (command.equals("dwcookie")) {
				if (downloadParams == null) downloadParams = new String[8];
				downloadParams[2] = parameter;
				// dwcookie completes the request: slot 4 is set and it is dispatched in the chosen
				// mode, so it has to follow the other fields and download_type.
				downloadParams[4] = "down:ser";

				if (downloadMode == 0) {
					host.dispatchCommand(navigator, downloadParams, (byte) 0);
				} else if (downloadMode == 1) {
					host.dispatchCommand(navigator, downloadParams, (byte) 1);
				}
			} else if (command.equals("set_para")) {
				// The whole parameter, prefix included, is stored.
				String val = parameter;
				if (parameter.startsWith("upload_href")) {
					Cancelable.uploadHref = val;
				}
			} else if (command.toLowerCase().equals("favorec")) {
				BookmarkScreen.loadFromString(parameter);
			} else if ("download_type".equals(command)) {
				if ("download_by_ucweb".equals(parameter)) {
					downloadMode = 0;
				} else if ("download_by_external_browser".equals(parameter)) {
					downloadMode = 1;
				}
			} else if ("ucfocus".equals(command)) {
				// Applies only while no focus index is set, so the first such command wins.
				if (renderer.focusIndex == -1) {
					host.getPreferences();
					NaviCache.setFocus(renderer, parameter);
				}
			} else if ("ucweb_ext_param".equals(command)) {
				// Needs a renderer with an address; the parameter is stored for the host of the
				// parsed address and the request is marked as having one.
				if (renderer == null) return;

				if (renderer.url != null) {
					NaviCache.initStatics();
					NaviCache.setExtParam(parameter, renderer.parsedUrl.host);
					page.hasExtParam = true;
				}
			}
		} catch (Exception e) {
		}
	}

	// Converts 32-bit integer to zigzag encoding format
	private static int zigzagEncode(int i) {
		// Maps signed to unsigned so small magnitudes stay short: 0→0, -1→1, 1→2, -2→3.
		return (i << 1) ^ (i >> 31);
	}

	// Calculates the byte size of the serialized Protobuf binary format
	private static int computeSize(Asset msg) {
		// Must count exactly the bytes writeMessage emits, since the result is the length prefix
		// of nested messages. Walks every child slot and its chain of repeated nodes; null values
		// add nothing. Example: field 1 holding 300 costs 1 tag byte plus 2 value bytes, 3 in all.
		int size = 0;
		int childCount = childCount(msg);

		for (int i = 0; i < childCount; i++) {
			Asset child = getChild(msg, i);

			if (child != null) {
				while (child != null) {
					Object data = child.value;

					if (data != null) {
						switch (child.flags) {
							case 2:
								if (data instanceof Integer) {
									size += varintSize(child.tag << 3) + varintSize((Integer) data);
								}
								break;

							// Negative type 1 values are written as 5-byte varints, which matches
							// writeVarint's loop.
							case 1:
								if (data instanceof Integer) {
									int val = (Integer) data;
									size += varintSize(child.tag << 3) + (val < 0 ? 5 : varintSize(val));
								}
								break;

							// Zigzag first: -2 becomes 3 and costs one value byte.
							case 3:
								if (data instanceof Integer) {
									size += varintSize(child.tag << 3) + varintSize(zigzagEncode((Integer) data));
								}
								break;

							// Fixed 32-bit values cost the tag plus 4 bytes; types 9 and 10 cost 8
							// and booleans 1.
							case 4:
							case 5:
								if (data instanceof Integer) {
									size += varintSize(child.tag << 3) + 4;
								}
								break;

							case 9:
							case 10:
								if (data instanceof Long) {
									size += varintSize(child.tag << 3) + 8;
								}
								break;

							case 11:
								if (data instanceof Boolean) {
									size += varintSize(child.tag << 3) + 1;
								}
								break;

							case 12:
								if (data instanceof String) {
									byte[] bytes = StringUtil.toBytes((String) data);
									size += sizeOfBytesField(child.tag, bytes);
								}
								break;

							case 13:
								if (data instanceof byte[]) {
									size += sizeOfBytesField(child.tag, (byte[]) data);
								}
								break;

							// A nested message costs its tag, a length varint and its content; a
							// 200-byte child with field 3 costs 1 + 2 + 200.
							case 14:
								short fieldNo = child.tag;
								int sublen = computeSize(child);
								size += varintSize(fieldNo << 3) + varintSize(sublen) + sublen;
								break;
						}
					}

					child = child.next;
				}
			}
		}

		return size;
	}

	// Deep copies an Asset node and its children
	private static Asset copyNode(Asset original) {
		// Copies the descriptor shape: tag, type and label, and for type 14 its child descriptors
		// recursively. Values of other types and next links are not copied, so the copy is an
		// empty template.
		Asset copy = new Asset();
		copy.tag = original.tag;
		copy.flags = original.flags;
		copy.label = original.label;

		if (original.flags == 14) {
			Object[] children = (Object[]) original.value;
			Object[] copiedChildren = new Object[children.length];

			int i = 0;
			while (i < children.length) {
				copiedChildren[i] = copyNode((Asset) children[i]);
				i++;
			}

			copy.value = copiedChildren;
		}

		return copy;
	}

	// Copies only the child descriptors to create a fresh message
	private static Asset copyChildren(Asset original) {
		// Builds a new root whose slots are copies of the original's, giving readList an empty
		// message of the same shape for each further entry.
		Asset copy = new Asset();

		Object[] children = (Object[]) original.value;
		Object[] copiedChildren = new Object[children.length];

		int i = 0;
		while (i < children.length) {
			copiedChildren[i] = copyNode((Asset) children[i]);
			i++;
		}

		copy.value = copiedChildren;
		return copy;
	}

	// Writes a field tag into the stream
	private static void writeTag(int fieldNumber, int wireType, DataOutputStream out) throws IOException {
		// Field number above the 3 wire-type bits; field 2 with wire type 2 gives 18.
		writeVarint((fieldNumber << 3) | wireType, out);
	}

	// Writes a length-delimited bytes field
	private static void writeBytesField(int fieldNumber, byte[] value, DataOutputStream out) throws IOException {
		// Wire type 2, then the byte count as a varint, then the bytes.
		writeTag(fieldNumber, 2, out);
		writeVarint(value.length, out);
		out.write(value, 0, value.length);
	}

	// Computes serialized size of a bytes field
	private static int sizeOfBytesField(int fieldNumber, byte[] value) {
		// Matches writeBytesField; the wire-type bits never change the tag varint's length.
		int len = value.length;
		return varintSize(fieldNumber << 3) + varintSize(len) + len;
	}

	// Calculates the encoded length of a varint
	private static int varintSize(int value) {
		// One byte per 7 bits: below 128 one byte, below 16384 two, and any negative value five.
		if ((value & (0xffffffff << 7)) == 0) return 1;
		if ((value & (0xffffffff << 14)) == 0) return 2;
		if ((value & (0xffffffff << 21)) == 0) return 3;
		if ((value & (0xffffffff << 28)) == 0) return 4;
		return 5;
	}

	// Writes a varint value to the output
	private static void writeVarint(int value, DataOutputStream out) throws IOException {
		// Non-negative values are built in a 5-byte buffer with every continuation bit set, then
		// the last byte's bit is cleared. Example: 300 gives 0xAC 0x02.
		if ((value & 0x80000000) == 0) {
			byte[] tmpBuf = new byte[5];
			int idx = 0;
			tmpBuf[idx] = (byte) (value | 0x80);
			idx++;

			if (value >= 128) {
				tmpBuf[idx] = (byte) ((value >> 7) | 0x80);
				idx++;

				if (value >= 16384) {
					tmpBuf[idx] = (byte) ((value >> 14) | 0x80);
					idx++;

					if (value >= 2097152) {
						tmpBuf[idx] = (byte) ((value >> 21) | 0x80);
						idx++;

						if (value >= 268435456) {
							tmpBuf[idx] = (byte) (value >> 28);
							idx++;
						} else {
							tmpBuf[idx - 1] &= 0x7f;
						}
					} else {
						tmpBuf[idx - 1] &= 0x7f;
					}
				} else {
					tmpBuf[idx - 1] &= 0x7f;
				}
			} else {
				tmpBuf[idx - 1] &= 0x7f;
			}

			out.write(tmpBuf, 0, idx);
			return;
		}

		// A negative int widens to a long with sign bits set; the unsigned shift clears them, so
		// exactly five bytes are written, the last holding the top 4 bits.
		while (true) {
			if ((value & (0xffffffffffffff80L)) == 0) {
				out.write(value);
				return;
			} else {
				out.write((value & 0x7f) | 0x80);
				value >>>= 7;
			}
		}
	}

	// Writes a little-endian 32-bit integer
	private static void writeFixed32(DataOutputStream out, int v) throws IOException {
		// Lowest byte first; 0x01020304 writes 04 03 02 01.
		out.writeByte(v & 0xFF);
		out.writeByte((v >> 8) & 0xFF);
		out.writeByte((v >> 16) & 0xFF);
		out.writeByte((v >>> 24));
	}

	// Reads a little-endian 32-bit integer
	private static int readFixed32(DataInputStream stream) throws IOException {
		// Inverse of writeFixed32: the first byte read is the lowest.
		return (stream.readByte() & 0xFF) | ((stream.readByte() & 0xFF) << 8) | ((stream.readByte() & 0xFF) << 16) | ((stream.readByte() & 0xFF) << 24);
	}

	// Reads a base 128 varint from the stream
	private static int readVarint(DataInputStream stream) throws IOException {
		// Inverse of writeVarint: stops at the first byte with its top bit clear. A 10-byte varint
		// keeps its low 32 bits and its extra bytes are consumed.
		byte b;

		if ((b = stream.readByte()) >= 0) return b;

		int result = b & 0x7f;

		if ((b = stream.readByte()) >= 0) {
			result |= b << 7;
		} else {
			result |= (b & 0x7f) << 7;

			if ((b = stream.readByte()) >= 0) {
				result |= b << 14;
			} else {
				result |= (b & 0x7f) << 14;

				if ((b = stream.readByte()) >= 0) {
					result |= b << 21;
				} else {
					result |= (b & 0x7f) << 21;
					// Bits of the fifth byte above bit 31 fall out of the int shift.
					result |= (b = stream.readByte()) << 28;

					if (b < 0) {
						int i = 0;
						while (i < 5) {
							if (stream.readByte() >= 0) {
								return result;
							}
							i++;
						}
					}
				}
			}
		}
		return result;
	}

	// Reads a little-endian 64-bit integer
	private static long readFixed64(DataInputStream stream) throws IOException {
		return (stream.readByte() & 0xFFL) | ((stream.readByte() & 0xFFL) << 8) | ((stream.readByte() & 0xFFL) << 16)
				| ((stream.readByte() & 0xFFL) << 24) | ((stream.readByte() & 0xFFL) << 32)
				| ((stream.readByte() & 0xFFL) << 40) | ((stream.readByte() & 0xFFL) << 48)
				| ((stream.readByte() & 0xFFL) << 56);
	}

	// Reads a varint, returning 0 on IO errors
	private static int tryReadVarint(DataInputStream stream) {
		// Read errors, including end of input, give 0, which readMessage treats as the end of the
		// message.
		try {
			return readVarint(stream);
		} catch (IOException e) {
			return 0;
		}
	}

	// Returns the child node at the given index, or null
	public static Asset getChild(Asset asset, int index) {
		// Out-of-range indexes and slots holding anything but an Asset give null.
		Object[] childrenArr = (Object[]) asset.value;

		if (index < childrenArr.length && index >= 0) {
			if (childrenArr[index] instanceof Asset) {
				return (Asset) childrenArr[index];
			}
		}
		return null;
	}

	// Number of child slots of a node
	private static int childCount(Asset asset) {
		// Counts slots, empty ones included.
		return ((Object[]) asset.value).length;
	}

	// Reads incoming Protobuf serialized buffer and decodes into an Asset hierarchy
	public static void readMessage(DataInputStream in, Asset msg) throws IOException {
		// Fills the template msg in place: each tag is matched by field number to a child
		// descriptor, and the value is stored on that node or, for repeated fields, on a copy
		// chained to it. Reading ends at a zero tag or at the end of input, which for nested
		// messages is the end of the bounded sub-stream.
		if (in == null || msg == null) return;

		while (true) {
			int tag = tryReadVarint(in);

			if (tag == 0) return;

			// Tag = field << 3 | wire type; 18 is field 2 with wire type 2.
			int fieldNumber = tag >> 3;
			Asset field = null;

			// Find matching field descriptor
			Object[] children = (Object[]) msg.value;
			int i = 0;
			while (i < children.length) {
				if (children[i] instanceof Asset) {
					field = (Asset) children[i];
					if (fieldNumber == field.tag) {
						break;
					}
				}
				field = null;
				i++;
			}

			// A field sent with the wrong wire type is skipped like an unknown one rather than
			// misread.
			if (field != null && (tag & 7) != expectedWireType(field)) {
				field = null;
			}

			if (field == null) {
				// Field is unknown or wire types don't match; discard the bytes
				switch (tag & 7) {
					case 0 -> readVarint(in);
					case 1 -> readFixed64(in);
					case 2 -> {
						int length = readVarint(in);
						in.skip(length);
					}
					case 5 -> readFixed32(in);
					// Wire types 3, 4, 6 and 7 cannot be skipped, so they end the read with an
					// IOException.
					default -> throw new IOException();
				}
				continue;
			}

			Asset target = field;
			Asset lastLinked = null;

			// Label 3 marks a repeated field. When flagged is set the descriptor itself takes the
			// first value; otherwise a copy is made for the end of the chain.
			if (field.label == 3) {
				if (field.flagged) {
					// Descriptor is still empty, fill it in place
					field.flagged = false;
				} else {
					// Append a fresh copy after the last repeated node
					lastLinked = field;
					while (lastLinked.next != null) {
						lastLinked = lastLinked.next;
					}
					target = copyNode(field);
				}
			}

			switch (target.flags) {
				// Types 1 and 2 store the varint as read.
				case 1, 2 -> target.value = new Integer(readVarint(in));
				case 3 -> {
					int val = readVarint(in);
					// Zigzag decode: 3 gives -2, 4 gives 2.
					target.value = new Integer((val >>> 1) ^ -(val & 1));
				}
				case 4, 5 -> target.value = new Integer(readFixed32(in));
				case 9, 10 -> target.value = new Long(readFixed64(in));
				// Any non-zero varint is true.
				case 11 -> target.value = new Boolean(readVarint(in) != 0);
				// Type 13 keeps the raw bytes; type 12 decodes them to a String.
				case 12, 13 -> {
					int length = readVarint(in);
					byte[] bytes = readLengthDelimited(in, length);

					if (target.flags == 13) {
						target.value = bytes;
					} else {
						target.value = StringUtil.decode(bytes);
					}
				}
				case 14 -> {
					// A nested message is read recursively from a sub-stream limited to its
					// length; state is set to 0 when the message is not empty.
					int length = readVarint(in);
					if (length < 0) {
						throw new IOException();
					}
					if (length > 0) {
						target.state = 0;
					}

					BoundedInputStream streamProvider = new BoundedInputStream(in, length);
					DataInputStream subStream = new DataInputStream(streamProvider);
					readMessage(subStream, target);

					// Bytes the nested read left, for example after a zero tag ended it early, are
					// skipped so the outer read stays aligned.
					if (streamProvider.remaining > 0) {
						in.skip(streamProvider.remaining);
					}
				}
			}

			// The copy joins the chain only after its value is set.
			if (field.label == 3 && lastLinked != null) {
				lastLinked.next = target;
			}
		}
	}

	// Reads a length-delimited payload, growing the buffer as the data arrives
	private static byte[] readLengthDelimited(DataInputStream in, int length) throws IOException {
		// Negative lengths fail at once.
		if (length < 0) {
			throw new IOException();
		}
		// Up to 8 KiB is read in one piece; longer payloads are gathered in 8 KiB chunks, so a
		// length beyond the data ends in EOFException after reading what exists instead of one
		// allocation of the full length.
		if (length <= 8192) {
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			return bytes;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	// Wire type expected for a node type
	private static int expectedWireType(Asset asset) {
		// Maps node types to protobuf wire types: 0 varint, 5 fixed 32-bit, 1 fixed 64-bit, 2
		// length-delimited; other types give -1, which matches no tag.
		switch (asset.flags) {
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
			case 11:
				return 0;
			case 4:
			case 5:
				return 5;
			case 9:
			case 10:
				return 1;
			case 12:
			case 13:
			case 14:
				return 2;
		}
		return -1;
	}

	// Encodes Asset object tree structures into a Protobuf frame payload
	public static void writeMessage(DataOutputStream out, Asset msg) throws IOException {
		// Mirror of readMessage: writes each child slot and every node of its repeated chain,
		// skipping empty slots and nodes whose value is null or of another class.
		int childCount = childCount(msg);

		for (int i = 0; i < childCount; i++) {
			Asset current = getChild(msg, i);

			if (current == null) continue;

			loop:
			while (true) {
				int fieldNumber = current.tag;
				Object data = current.value;

				if (data != null) {
					switch (current.flags) {
						case 1:
						case 2:
							if (data instanceof Integer) {
								writeTag(fieldNumber, 0, out);
								writeVarint((Integer) data, out);
							}
							break;

						case 3:
							if (data instanceof Integer) {
								writeTag(fieldNumber, 0, out);
								writeVarint(zigzagEncode((Integer) data), out);
							}
							break;

						// Types 4 and 5 produce the same little-endian bytes by two routes.
						case 4:
							if (data instanceof Integer) {
								int val = (Integer) data;
								writeTag(fieldNumber, 5, out);

								// Little-endian fixed32
								out.write(val & 0xff);
								out.write((val >> 8) & 0xff);
								out.write((val >> 16) & 0xff);
								out.write(val >>> 24);
							}
							break;

						case 5:
							if (data instanceof Integer) {
								int val = (Integer) data;
								writeTag(fieldNumber, 5, out);
								writeFixed32(out, val);
							}
							break;

						case 9:
						case 10:
							if (data instanceof Long) {
								long val = (Long) data;
								writeTag(fieldNumber, 1, out);

								// Little-endian fixed64
								out.write((int) val & 0xff);
								out.write((int) (val >> 8) & 0xff);
								out.write((int) (val >> 16) & 0xff);
								out.write((int) (val >> 24) & 0xff);
								out.write((int) (val >> 32) & 0xff);
								out.write((int) (val >> 40) & 0xff);
								out.write((int) (val >> 48) & 0xff);
								out.write((int) (val >> 56) & 0xff);
							}
							break;

						case 11:
							if (data instanceof Boolean) {
								writeTag(fieldNumber, 0, out);
								writeVarint((Boolean) data ? 1 : 0, out);
							}
							break;

						case 12:
							if (data instanceof String) {
								byte[] bytes = StringUtil.toBytes((String) data);
								writeBytesField(fieldNumber, bytes, out);
							}
							break;

						case 13:
							if (data instanceof byte[]) {
								writeBytesField(fieldNumber, (byte[]) data, out);
							}
							break;

						// The nested length is computed first because it precedes the content, so
						// computeSize and this method must agree.
						case 14:
							int nestedSize = computeSize(current);
							writeTag(fieldNumber, 2, out);
							writeVarint(nestedSize, out);
							writeMessage(out, current);
							break;
					}
				}

				// A repeated field writes one tag and value per chain node.
				if (current.next == null) {
					break loop;
				}

				current = current.next;
			}
		}
	}

	// Processes incoming communication replies
	public final boolean parseResponse(Hashtable cacheTable) {
		// Reads a 4-byte header: byte 0 selects the handler, bytes 1 and 2 are ignored, byte 3 is
		// an operation code. Only a 92 response with code 200 can return true; any exception
		// leaves false.
		boolean redirectFlag = false;

		try {
			int firstId = 0xff & this.input.readByte();
			this.input.readByte();
			this.input.readByte();
			int operationCode = 0xff & this.input.readByte();

			switch (firstId) {
				case 92:
					// Server configuration
					if (200 == operationCode) {
						redirectFlag = applyServerConfig(this.input, cacheTable);
					}
					break;
				case 98:
					DataInputStream cfgIn = this.input;
					Asset respTree = null;
					NavLinkList cacheList = NavLinkList.getInstance();

					try {
						// Twelve more header bytes are skipped before the message.
						cfgIn.skipBytes(12);
						respTree = NavLinkList.buildDefaultTree();
						readMessage(cfgIn, respTree);

						// Child 0 is a repeated list; in each item child 2 is a MIME type, 3 an
						// address and 4 the data.
						Asset currentResp = getChild(respTree, 0);

						while (currentResp != null) {
							// String.valueOf turns a missing value into the text "null", which
							// matches no listed image type.
							String mimeStr = String.valueOf(getChild(currentResp, 2).value);
							boolean knownMime = false;

							if (mimeStr != null) {
								String mimeLower = mimeStr.toLowerCase();

								for (int idx = 0; idx < NavLinkList.imageExtensions.length; idx++) {
									if (mimeLower.equals(NavLinkList.imageExtensions[idx])) {
										knownMime = true;
										break;
									}
								}
							}

							Asset urlNode = getChild(currentResp, 3);
							Asset blobNode = getChild(currentResp, 4);
							String respUrl = urlNode.value == null ? null : String.valueOf(urlNode.value);
							// Missing data counts as an empty array.
							byte[] respBuffer = blobNode.value == null ? new byte[0] : (byte[]) blobNode.value;

							if (StringUtil.isNotEmpty(respUrl)) {
								// Slot kind 1 needs data and a MIME type listed in
								// NavLinkList.imageExtensions; everything else is kind 2. Items
								// without an address are skipped.
								boolean writable = respBuffer.length == 0 ? false : knownMime;
								cacheList.setSlotData(respUrl, respBuffer, writable ? (byte) 1 : (byte) 2);
								cacheList.addRecent(respUrl);
							}

							currentResp = currentResp.next;
						}
					} finally {
						// The tree is released even after a decode error.
						StringUtil.releaseAsset(respTree);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}

		return redirectFlag;
	}

	// Apply server params
	private boolean applyServerConfig(DataInputStream cfgIn, Hashtable cacheTable) {
		// Reads the configuration message after a 12-byte header: child 0 holds cached entries, 1
		// to 5 setting strings, 8 a repeated name and value list. The result is what storeEntries
		// reported; any exception gives false.
		Asset respTree = null;

		try {
			cfgIn.skipBytes(12);
			host.getPreferences();

			respTree = NaviCache.createConfigTemplate();
			readMessage(cfgIn, respTree);

			boolean notifyChange = storeEntries(cacheTable, respTree);
			// Empty or missing values keep the current setting.
			String urlStringVal = NaviCache.getString(getChild(respTree, 1), (String) null);

			if (StringUtil.isNotEmpty(urlStringVal)) {
				host.getPreferences().configUrl = urlStringVal;
			}

			boolean configChanged = false;

			String delaySetting = NaviCache.getString(getChild(respTree, 2), (String) null);
			if (StringUtil.isNotEmpty(delaySetting)) {
				BrowserScreen2.delaySetting = delaySetting;
				configChanged = true;
			}

			String retrySetting = NaviCache.getString(getChild(respTree, 3), (String) null);
			if (StringUtil.isNotEmpty(retrySetting)) {
				BrowserScreen2.retrySetting = retrySetting;
				configChanged = true;
			}

			String sslFlag = NaviCache.getString(getChild(respTree, 4), (String) null);
			if (StringUtil.isNotEmpty(sslFlag)) {
				NaviCache.sslFlag = sslFlag;
				configChanged = true;
			}

			String bookmarkUrl = NaviCache.getString(getChild(respTree, 5), (String) null);
			if (StringUtil.isNotEmpty(bookmarkUrl)) {
				NaviCache.bookmarkUrl = bookmarkUrl;
				configChanged = true;
			}

			// A missing or different saved client version also counts as a change and marks
			// NaviCache as loading.
			if (StringUtil.isEmpty(NaviCache.savedVersion) || !BrowserScreen2.clientVersion.equals(NaviCache.savedVersion)) {
				configChanged = true;
				NaviCache.loading = true;
				NaviCache.savedVersion = BrowserScreen2.clientVersion;
			}

			Asset statsObj = getChild(respTree, 8);
			boolean statsUpdated = false;

			while (true) {
				String statName = NaviCache.getString(getChild(statsObj, 0), (String) null);
				String statValue = NaviCache.getString(getChild(statsObj, 1), (String) null);

				// Only statistic_switch is recognised; its value is parsed as a number and cut to
				// a byte, and a change saves pending statistics.
				if ("statistic_switch".equals(statName)) {
					byte flag = (byte) StringUtil.parseInt(statValue);

					// Apply new statistics configurations
					if (Cancelable.statisticSwitch != flag) {
						Cancelable.statisticSwitch = flag;

						if (Cancelable.hasStatistics()) {
							Cancelable.saveStatistics(Cancelable.statisticData, true);
						}
						statsUpdated = true;
					}
				}

				if (statsObj.next == null) {
					break;
				}

				statsObj = statsObj.next;
			}

			if (statsUpdated) {
				configChanged = true;
			}

			// Save configuration modifications
			if (configChanged) {
				// Settings are saved once, after all values are applied.
				Settings.save();
			}

			// The reslist entry, as stored by storeEntries from this or an earlier response, is
			// decoded with the resource list template.
			if (cacheTable.containsKey("reslist")) {
				host.getPreferences();
				Vector listValues = readList(cacheTable, "reslist", NaviCache.createResListTemplate(), null);

				if (listValues != null && !listValues.isEmpty()) {
					Asset zeroth = (Asset) listValues.elementAt(0);
					Asset elementList = getChild(zeroth, 0);
					Vector targetUrls = new Vector();
					// The page's own address always comes first in the list handed to the
					// preferences.
					targetUrls.addElement(page.url);

					while (true) {
						String fetchUrl = NaviCache.getString(getChild(elementList, 1), (String) null);

						if (StringUtil.isNotEmpty(fetchUrl)) {
							if (fetchUrl.startsWith("http://")) {
								fetchUrl = fetchUrl.substring(7);
							}
							targetUrls.addElement(fetchUrl);
						}

						// Register resources that are not known yet
						if (StringUtil.isNotEmpty(fetchUrl) && !host.getPreferences().hasResource(fetchUrl)) {
							Asset keyNode = getChild(elementList, 0);
							Asset ttlNode = getChild(elementList, 2);
							Asset reqTypeNode = getChild(elementList, 3);
							// Unknown resources get a stub in the asset table under the item's
							// key: max age from child 2 (default 86400), the address, a time of 0
							// when child 3 is 1 and the current time otherwise, and post data from
							// child 4.
							int timeoutMs = NaviCache.getInt(ttlNode, 86400);

							String skey = (String) keyNode.value;
							Asset stubContainer = new Asset();
							stubContainer.name = "null";
							stubContainer.version = "null";

							int requestMode = NaviCache.getInt(reqTypeNode, 0);
							String postMetadata = NaviCache.getString(getChild(elementList, 4), "");
							stubContainer.meta = new Object[]{fetchUrl, new Long(requestMode == 1 ? 0L : System.currentTimeMillis()), postMetadata};
							stubContainer.maxAge = timeoutMs;

							host.getAssetTable().put(skey, stubContainer);
						}

						if (elementList.next == null) {
							break;
						}

						elementList = elementList.next;
					}

					if (targetUrls.size() > 0) {
						host.getPreferences().setResourceUrls(targetUrls);
					}

					targetUrls.removeAllElements();
					// Only the first decoded list is used, and it is released after use.
					StringUtil.releaseAsset(zeroth);
				}
			}

			return notifyChange;
		} catch (Exception e) {
			return false;
		} finally {
			StringUtil.releaseAsset(respTree);
		}
	}

	// Stores the cached entries sent by the server
	private boolean storeEntries(Hashtable assetMap, Asset response) {
		// Walks the repeated item chain of child 0. Per item: 0 key, 1 version, 2 max age (default
		// 86400), 3 raw flag, 4 compressed flag, 5 header flag, 7 payload. An error in one item
		// skips only that item.
		boolean assetUpdated = false;
		Asset itemPtr = getChild(response, 0);
		long currentMillis = System.currentTimeMillis();

		do {
			try {
				Asset keyItem = getChild(itemPtr, 0);
				Asset valueItem = getChild(itemPtr, 1);
				Asset daysItem = getChild(itemPtr, 2);
				Asset typeItem = getChild(itemPtr, 3);
				Asset compressedItem = getChild(itemPtr, 4);
				Asset headerItem = getChild(itemPtr, 5);
				Asset extendedItem = getChild(itemPtr, 7);
				String keyParam = NaviCache.getString(keyItem, (String) null);
				String vname = NaviCache.getString(valueItem, (String) null);
				int extDays = NaviCache.getInt(daysItem, 86400);
				boolean rawType = typeItem.value instanceof Integer ? ((Integer) typeItem.value).intValue() == 1 : false;
				boolean isCompressed = compressedItem.value instanceof Integer ? ((Integer) compressedItem.value).intValue() == 1 : false;
				boolean hasHeader = headerItem.value instanceof Integer ? ((Integer) headerItem.value).intValue() == 1 : false;
				byte[] extBytes = NaviCache.getBytes(extendedItem);

				if (StringUtil.isNotEmpty(keyParam)) {
					// Version 00000000 deletes the key's entry; items with another version but no
					// payload change nothing.
					if ("00000000".equals(vname)) {
						if (assetMap.containsKey(keyParam)) {
							StringUtil.releaseAsset((Asset) assetMap.get(keyParam));
							assetMap.remove(keyParam);
							assetUpdated = true;
						}
					} else if (extBytes != null) {
						Asset previous = null;
						Asset entry;

						if (assetMap.containsKey(keyParam)) {
							Asset existing = (Asset) assetMap.get(keyParam);

							// An lp_dialog entry whose payload has more than one byte is kept; the
							// new dialog is chained at its end and the head takes the new version.
							if ("lp_dialog".equals(keyParam) && existing.value != null && ((byte[]) existing.value).length > 1) {
								// Dialogs are chained after the existing ones
								existing.version = vname;
								for (; existing.next != null; existing = existing.next) {
								}
								entry = new Asset();
								existing.next = entry;
							} else if ("iu_url_input".equals(keyParam)) {
								previous = existing;
								existing.tag = -1;
								entry = new Asset();
								assetMap.put(keyParam, entry);
							} else {
								// Other keys overwrite the existing entry in place.
								entry = existing;
							}
						} else {
							entry = new Asset();
							assetMap.put(keyParam, entry);
						}

						entry.name = keyParam;
						entry.version = vname;
						// Each entry records the page address and the time it was stored.
						entry.meta = new Object[]{page.url, new Long(currentMillis), ""};
						entry.maxAge = extDays;
						// flags 0 means raw and 1 otherwise; flagged makes readList inflate the
						// payload.
						entry.flags = rawType ? (byte) 0 : (byte) 1;
						entry.flagged = isCompressed;
						entry.label = 0;

						// With the header flag, StringUtil.toInt of the payload gives the header
						// length kept in label; a failure leaves 0. readList drops bytes according
						// to label.
						if (hasHeader) {
							int headerLength = 0;
							try {
								headerLength = StringUtil.toInt(extBytes);
							} catch (Exception e) {
							}
							entry.label = (byte) headerLength;
						}

						entry.value = extBytes;
						// tag -1 marks the entry as usable; readList returns null for any other
						// tag.
						entry.tag = -1;

						if ("iu_url_input".equals(keyParam)) {
							host.getPreferences().update(previous, entry);
						}

						assetUpdated = true;
					}
				}
			} catch (Exception e) {
			}

			itemPtr = itemPtr.next;
		} while (itemPtr != null);

		return assetUpdated;
	}

	/**
	 * The form without a browser, so empty entries are never looked up in NaviCache.
	 */
	public static Vector readList(Hashtable cacheMap, String key, Asset payload) {
		return readList(cacheMap, key, payload, null);
	}

	/**
	 * Returns the first decoded message or null, and empties the vector.
	 */
	public static Asset readFirst(Hashtable cacheMap, String key, Asset payload) {
		Vector results = readList(cacheMap, key, payload, null);
		Asset singleResult = null;
		if (results != null && results.size() > 0) {
			singleResult = (Asset) results.elementAt(0);
			results.removeAllElements();
		}
		return singleResult;
	}

	// Decodes every cached entry stored under the key
	public static Vector readList(Hashtable cacheMap, String key, Asset baseAsset, BrowserScreen2 browser) {
		// Decodes each entry in the key's chain: the first result is the template itself, later
		// ones fresh copies. Empty entries are looked up in NaviCache (only with a browser) and
		// then ResourceCache. Returns null when the key is missing, no source has the entry, or an
		// entry's tag is not -1.
		Vector resultList = null;

		if (cacheMap.containsKey(key)) {
			Asset child = (Asset) cacheMap.get(key);

			do {
				byte[] byteDataGzip;

				if ((byteDataGzip = (byte[]) child.value) == null || byteDataGzip.length <= 1) {
					if (browser != null) {
						browser.getPreferences();
						child = NaviCache.loadAsset(key);
					}

					if (child == null) {
						// Attempt secondary sources
						child = ResourceCache.findItem(key);
					}

					if (child == null) {
						return null;
					}

					// A found entry that is still empty is passed over for the next one in its
					// chain.
					if ((byteDataGzip = (byte[]) child.value) == null || byteDataGzip.length <= 1) {
						child = child.next;
						continue;
					}
				}

				if (child.tag != -1) {
					return null;
				}

				// Label 10 skips 8 leading and 2 trailing bytes; any other label drops that many
				// trailing bytes. A 100-byte payload with label 10 decodes bytes 8 to 97.
				int byteOffset = child.label == 10 ? 8 : 0;

				ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(byteDataGzip, byteOffset, byteDataGzip.length - child.label);
				InflateStream inflationStream = null;
				DataInputStream streamSource;

				if (child.flagged) {
					inflationStream = new InflateStream(byteArrayInput);
					// A compressed entry's inflater gets no length limit; the read ends with the
					// data.
					inflationStream.length = Integer.MAX_VALUE;
					streamSource = new DataInputStream(inflationStream);
				} else {
					streamSource = new DataInputStream(byteArrayInput);
				}

				try {
					readMessage(streamSource, baseAsset);

					if (resultList == null) {
						resultList = new Vector();
					}

					// A decoding error drops that entry but still moves on to the next.
					resultList.addElement(baseAsset);
				} catch (Exception e) {
				} finally {
					// Every following entry gets a fresh message
					if ((child = child.next) != null) {
						baseAsset = copyChildren(baseAsset);
					}

					StringUtil.close(byteArrayInput);
					StringUtil.close(inflationStream);
					StringUtil.close((InputStream) streamSource);
				}
			} while (child != null);

			return resultList;
		}

		return null;
	}

	// Interprets the binary rendering commands of a page
	private void runScript(DataInputStream scriptStream) {
		// Argument slots are reused by every command and cleared by readOpcodeHeader. An open link
		// lasts only across commands 12 and 2, an open select only across 7, 37 and 38; both are
		// closed at the top of the loop.
		boolean[] boolArr = new boolean[4];
		byte[] numByteArr = new byte[4];
		int[] numArr = new int[7];
		short[] shortArr = new short[4];
		byte[][] byteArrList = new byte[5][];
		int scrollX = -1;
		int scrollY = -1;
		byte[] presentMask = new byte[5];

		int instrCount = 0;
		int selectId = 0;
		boolean foldOpen = false;
		boolean linkOpen = false;
		boolean selectOpen = false;

		short lastElementId = -1;
		byte[] lastAnchor = null;
		// The anchor stack starts empty for each page script.
		PageLoader.anchorList = new Vector(10);

		new Style();

		try {
			while (true) {
				// Throws at the end of input, which ends the script through the catch below.
				byte opcode = readOpcodeHeader(scriptStream, byteArrList, numArr, numByteArr, boolArr, shortArr, presentMask);
				instrCount++;

				// A link only spans text and image commands
				if (linkOpen && opcode != 12 && opcode != 2) {
					linkOpen = false;
					lastElementId = -1;
					renderer.closeTag();
				}

				// A select only spans its options
				if (selectOpen && opcode != 7 && opcode != 37 && opcode != 38) {
					selectOpen = false;
					renderer.closeSelect(selectId);
					selectId = 0;
				}

				// Stops when the request is inactive, or, every 128 commands, when memory is still
				// low after asking the host for 128 KiB.
				if (page != null && !page.isActive() || (instrCount & 127) == 0 && Device.isLowMemory(1024) && !host.ensureMemory(0x20000) && Device.isLowMemory(1024)) {
					break;
				}

				// Every 32 commands, if more than 400 ms passed since BrowserScreen2.elapsedTime,
				// the host is marked dirty.
				if ((instrCount & 31) == 0 && System.currentTimeMillis() - BrowserScreen2.elapsedTime > 400L) {
					host.markDirty(112);
				}

				switch (opcode) {
					case 1:
					case 12: {
						// Text
						int x = numArr[0] >>> 20;
						int y = numArr[0] & 0xFFFFF;
						int width = numArr[1] >>> 20;
						int height = numArr[1] & 0xFFFFF;

						startLine(y);
						byte[] text = byteArrList[0];
						String altText = null;
						// Without text bytes, byte block 1 is decoded as alternative text.
						boolean noText = text == null;
						if (noText) {
							altText = new String(StringUtil.decode(byteArrList[1]));
						}

						int color;
						// Link text (12) sent without a color uses Settings.colors[142]; value 4
						// in presentMask[0] is the bit readOpcodeHeader sets for numArr[2].
						if (opcode != 1 && !StringUtil.hasFlag(presentMask[0], 4)) {
							color = Settings.colors[142];
						} else {
							color = numArr[2];
						}

						byte fontSize = numByteArr[0];
						byte fontFlags = numByteArr[1];

						if (opcode == 12) {
							// Link id 0 reuses the last anchor definition, opening it once per run
							// of link commands; any other id is looked up on the anchor stack and
							// must be a type-14 record other than the current link. The record's
							// last byte is the target, the rest the link.
							short linkId = shortArr[0];

							if (linkId == 0 && lastAnchor != null) {
								if (!linkOpen) {
									byte[] href = new byte[lastAnchor.length - 1];
									System.arraycopy(lastAnchor, 0, href, 0, href.length);
									int target = lastAnchor[lastAnchor.length - 1] & 0xFF;
									renderer.pushLinkEntryAt(null, href, target);

									if (inlineMode) {
										renderer.anchorIndex = renderer.elementIndex();
										renderer.anchorY = renderer.cursorY;
									}

									linkOpen = true;
								}
							} else {
								byte[] anchor;
								if ((anchor = (byte[]) findStackValue(linkId)) != null && anchor[0] == 14 && lastElementId != linkId) {
									lastElementId = linkId;
									renderer.closeTag();
									byte[] href = new byte[anchor.length - 1];
									System.arraycopy(anchor, 0, href, 0, href.length);
									int target = anchor[anchor.length - 1] & 0xFF;
									renderer.pushLinkEntryAt(null, href, target);

									if (inlineMode) {
										renderer.anchorIndex = renderer.elementIndex();
										renderer.anchorY = renderer.cursorY;
									}

									linkOpen = true;
								}
							}
						}

						// Font flag bit 0 goes to the font; bits 0x10 and 0x20 choose centre or
						// right alignment.
						byte font = StringUtil.makeFont(fontSize, fontFlags & 1);

						// Missing dimensions are measured
						if (width == 0 || StringUtil.hasFlag(flags, 4)) {
							width = StringUtil.stringWidth(font, noText ? altText : StringUtil.decode(text));
						}

						if (height == 0) {
							height = StringUtil.fontHeight(font);
						}

						if ((fontFlags & 0x10) != 0) {
							renderer.alignCenter();
						} else if ((fontFlags & 0x20) != 0) {
							renderer.alignRight();
						}

						// Empty text without alternative text adds no item, though the link and
						// alignment changes above still apply.
						if (text != null && text.length > 0 || !StringUtil.isEmpty(altText)) {
							Style textStyle = new Style();
							textStyle.set(4, color, (byte) 17);
							textStyle.set(7, font, (byte) 19);
							renderer.pushStyle(textStyle);

							if (text != null && text.length > 0) {
								renderer.pushBytes(text);
							} else {
								renderer.pushStringTag(altText);
							}

							renderer.setLastChildMargins(x, y, width, height);
						}
						continue;
					}
					case 2: {
						// Image
						int imageX = numArr[0] >>> 20;
						int imageY = numArr[0] & 0xFFFFF;
						int w = numArr[1] >>> 20;
						int h = numArr[1] & 0xFFFFF;
						short imageId = shortArr[0];
						byte[] src = byteArrList[0];
						byte[] alt = byteArrList[1];
						int imageFlags = 0;
						int bgPos = numArr[6];

						short linkId = shortArr[1];
						// Link id -1 closes any open link and marks the image with flag 4; other
						// ids join or open a link as text does, except that an img record may
						// reopen the current link.
						if (linkId == -1) {
							if (linkOpen) {
								linkOpen = false;
								lastElementId = -1;
								renderer.closeTag();
							}
							startLine(imageY);
							imageFlags = 4;
						} else if (linkId == 0 && lastAnchor != null) {
							startLine(imageY);
							if (!linkOpen) {
								byte[] href = new byte[lastAnchor.length - 1];
								System.arraycopy(lastAnchor, 0, href, 0, href.length);
								int target = lastAnchor[lastAnchor.length - 1] & 0xFF;
								renderer.pushLinkEntryAt(null, href, target);
								linkOpen = true;
							}
						} else {
							startLine(imageY);
							byte[] anchor;
							if ((anchor = (byte[]) findStackValue(linkId)) != null && anchor[0] == 14 && (lastElementId != linkId || LayoutNode.readStringField(anchor, HtmlPage.EMPTY_ARG, 0).equals("img"))) {
								lastElementId = linkId;
								renderer.closeTag();
								byte[] href = new byte[anchor.length - 1];
								System.arraycopy(anchor, 0, href, 0, href.length);
								int target = anchor[anchor.length - 1] & 0xFF;
								renderer.pushLinkEntryAt(null, href, target);
								linkOpen = true;
							}
						}

						// Background position
						if (bgPos != 0) {
							// Background offsets use the same packing and are multiplied by 1000
							// for the style.
							Style bgStyle = new Style();
							bgStyle.set(42, (bgPos >>> 20) * 1000, (byte) 9);
							bgStyle.set(43, (bgPos & 0xFFFFF) * 1000, (byte) 9);
							renderer.pushStyleScaled(bgStyle, -1);
						}

						byte[] idBytes = new byte[4];
						// The image id is written into a 4-byte item id.
						StringUtil.writeInt(idBytes, 0, imageId);

						int resItemId = renderer.pushLinkTag(idBytes, alt, null, 0, 0, imageFlags | 2);
						renderer.setLastChildMargins(imageX, imageY, w, h);

						// numArr[4] and numArr[5] form the cache key, numArr[3] the max age.
						loadCachedImage(numArr[4], numArr[5], imageId, resItemId, numArr[3]);
						// Registers the decimal image id so readPackets can route the image bytes
						// to this item.
						resourceMap.put(Integer.toString(imageId), new Object[]{new int[]{resItemId}, src});
						continue;
					}
					case 3: {
						// Divider bar
						int moveX = numArr[0] >>> 20;
						int moveY = numArr[0] & 0xFFFFF;
						startLine(moveY);
						int imgW = numArr[1] >>> 20;
						int imgH = numArr[1] & 0xFFFFF;
						// Without a sent color the bar is pushed without a style.
						int color = StringUtil.hasFlag(presentMask[0], 4) ? numArr[2] : -1;

						// A zero width or height adds nothing.
						if (imgW > 0 && imgH > 0) {
							if (color == -1) {
								renderer.pushEmptyTag();
							} else {
								Style modifier = new Style();
								modifier.set(0, color, (byte) 17);
								renderer.pushStyle(modifier);
								renderer.pushEmptyTag();
							}
							renderer.setLastChildMargins(moveX, moveY, imgW, imgH);
						}
						continue;
					}
					case 4: {
						// Form input
						int x = numArr[0] >>> 20;
						int y = numArr[0] & 0xFFFFF;
						startLine(y);
						int w = numArr[1] >>> 20;
						int h = numArr[1] & 0xFFFFF;
						byte inputType = numByteArr[0];
						byte[] name = String.valueOf(shortArr[0]).getBytes();
						byte[] value = byteArrList[0];
						byte[] label = byteArrList[1];
						byte options = numByteArr[1];
						short formRef = shortArr[1];
						// Option bits 0 and 1 and extra bits 0 and 1 are passed to the control
						// unchanged.
						boolean flagBit0 = (options & 1) != 0;
						boolean flagBit1 = (options & 2) != 0;
						byte extra = numByteArr[2];
						boolean extraBit0 = (extra & 1) != 0;
						boolean extraBit1 = (extra & 2) != 0;

						// Types outside 1 to 9 are ignored; the form id is the Integer stored on
						// the anchor stack under formRef, or 0.
						if (inputType > 0 && inputType < 10) {
							Object form = findStackValue(formRef);
							int formId = form != null && form instanceof Integer ? ((Integer) form).intValue() : 0;

							// Button kinds: 1, 7 and 8 give 3; 2 gives 2; 3, 6 and 9 give 1; 4 is
							// a checkbox and 5 a radio button.
							switch (inputType) {
								case 1:
								case 7:
								case 8:
									renderer.pushButton(formId, value, name, label, w, h, 3, flagBit1, extraBit0, extraBit1);
									break;
								case 2:
									renderer.pushButton(formId, value, name, label, w, h, 2, flagBit1, extraBit0, extraBit1);
									break;
								case 3:
								case 6:
								case 9:
									renderer.pushButton(formId, value, name, label, w, h, 1, flagBit1, extraBit0, extraBit1);
									break;
								case 4:
									renderer.pushCheckbox(formId, value, name, label, w, h, flagBit0, flagBit1, extraBit0, extraBit1);
									break;
								case 5:
									renderer.pushRadio(formId, value, name, label, w, h, flagBit0, flagBit1, extraBit0, extraBit1);
									break;
								default:
									break;
							}
							renderer.setLastChildMargins(x, y, w, h);
						}
						continue;
					}
					case 5: {
						// Text control
						int x = numArr[0] >>> 20;
						int y = numArr[0] & 0xFFFFF;
						startLine(y);
						int w = numArr[1] >>> 20;
						int h = numArr[1] & 0xFFFFF;
						byte controlType = numByteArr[0];
						byte[] name = String.valueOf(shortArr[0]).getBytes();
						byte[] value = byteArrList[0];
						byte[] label = byteArrList[1];
						short formRef = shortArr[1];
						short size = shortArr[2];
						byte options = numByteArr[1];
						boolean flagBit0 = (options & 1) != 0;
						boolean flagBit1 = (options & 2) != 0;
						byte extra = numByteArr[2];
						boolean extraBit0 = (extra & 1) != 0;
						boolean extraBit1 = (extra & 2) != 0;

						// Types 1 and 2 make a one-line field, with style 3 for type 2 and 1 for
						// type 1; type 3 makes a multi-line one.
						if (controlType > 0 && controlType < 4) {
							Object form = findStackValue(formRef);
							int formId = form != null && form instanceof Integer ? ((Integer) form).intValue() : 0;

							switch (controlType) {
								case 1:
								case 2: {
									renderer.pushTextField(formId, value, name, label, w, h, size, 1, controlType == 2 ? 3 : 1, flagBit1, extraBit0, extraBit1, flagBit0);
									String saved;
									// A string cached under the field's initial value replaces the
									// new field's text, taken to be the last entry of
									// renderer.strings.
									if (StringUtil.isNotEmpty(saved = NavigationController.lookupCachedString(renderer.pageEntries.state, StringUtil.decode(value)))) {
										renderer.pageEntries.setCharsAt(renderer.strings.size() - 1, saved.toCharArray());
									}
									break;
								}
								case 3:
									renderer.pushTextField(formId, value, name, label, w, h, size, 2, controlType == 2 ? 3 : 1, flagBit1, extraBit0, extraBit1, flagBit0);
									break;
								default:
									break;
							}
							renderer.setLastChildMargins(x, y, w, h);
						}
						continue;
					}
					case 6: {
						// Upload control
						int offX = numArr[0] >>> 20;
						int offY = numArr[0] & 0xFFFFF;
						startLine(offY);
						int objSw = numArr[1] >>> 20;
						int objSh = numArr[1] & 0xFFFFF;
						byte[] name = String.valueOf(shortArr[0]).getBytes();
						byte[] value = byteArrList[0];
						byte[] accept = byteArrList[3];
						byte[] label = byteArrList[1];
						short formRef = shortArr[1];
						boolean cameraMode = byteArrList[2] != null && "cameraModel".equals(StringUtil.decode(byteArrList[2]));
						// The label is passed only when both accept and label are non-empty.
						boolean hasLabel = accept != null && accept.length > 0 && label != null && label.length > 0;
						Object form = findStackValue(formRef);
						int formId = form != null && form instanceof Integer ? ((Integer) form).intValue() : 0;
						byte[] extra = byteArrList[4];
						int color = StringUtil.hasFlag(presentMask[0], 4) ? numArr[2] : -1;
						int customMode = 0;
						int uploadMode;

						// Upload modes: 16 with a camera and cameraModel; otherwise 8, or 24 with
						// a camera, plus 0x20 when numByteArr[0] is 0. customMode is 1 for any
						// mode but plain 8. Example: camera, no cameraModel, numByteArr[0] 0 gives
						// 56 and customMode 1.
						if (Device.hasCamera() && cameraMode) {
							uploadMode = 16;
						} else {
							uploadMode = 8;
							if (Device.hasCamera()) {
								uploadMode = 24;
							}
							if (numByteArr[0] == 0) {
								uploadMode |= 0x20;
							}
							if (uploadMode != 8) {
								customMode = 1;
							}
						}

						renderer.pushTextArea(formId, value, name, hasLabel ? label : null, accept, extra, color, objSw, objSh, customMode, uploadMode);
						renderer.setLastChildMargins(offX, offY, objSw, objSh);
						continue;
					}
					case 7: {
						// Select
						int x = numArr[0] >>> 20;
						int y = numArr[0] & 0xFFFFF;
						startLine(y);
						int boxWidth = numArr[1] >>> 20;
						int boxHeight = numArr[1] & 0xFFFFF;
						byte[] name = String.valueOf(shortArr[0]).getBytes();
						boolean multiple = numByteArr[0] == 1;
						byte options = numByteArr[1];
						boolean flagBit0 = (options & 1) != 0;
						boolean flagBit1 = (options & 2) != 0;
						byte[] title = byteArrList[0];
						Object form = findStackValue(shortArr[2]);
						int formId = form != null && form instanceof Integer ? ((Integer) form).intValue() : 0;

						// A new select closes the open one; the options that follow go to
						// selectId.
						if (selectOpen) {
							renderer.closeSelect(selectId);
						}

						selectId = formId;
						renderer.pushSelect(formId, title, name, boxWidth, boxHeight, flagBit0, flagBit1, multiple);
						selectOpen = true;
						renderer.setLastChildMargins(x, y, boxWidth, boxHeight);
						continue;
					}
					// Object block: id, two option bytes and data go to the renderer as sent.
					case 13: {
						int x = numArr[0] >>> 20;
						int y = numArr[0] & 0xFFFFF;
						startLine(y);
						int w = numArr[1] >>> 20;
						int h = numArr[1] & 0xFFFFF;
						byte first = numByteArr[0];
						byte second = numByteArr[1];
						short blockId = shortArr[0];
						byte[] data = byteArrList[0];

						renderer.pushObject(blockId, first, second, data);
						renderer.setLastChildMargins(x, y, w, h);
						continue;
					}
					case 14: {
						// Fold start
						int x = numArr[0] >>> 20;
						int y = numArr[0] & 0xFFFFF;
						int w = numArr[1] >>> 20;
						int h = numArr[1] & 0xFFFFF;
						short foldId = shortArr[0];
						byte options = numByteArr[1];

						// Each fold closes the previous one; the last is closed at the end of the
						// page.
						if (foldOpen) {
							renderer.popNode();
						}

						foldOpen = true;
						renderer.pushAnchor(foldId, options & 1);
						renderer.setMargins(x, y, w, h);
						continue;
					}
					case 32: {
						// Page header
						int pageWidth = numArr[0] >>> 20;
						int pageHeight = numArr[0] & 0xFFFFF;
						int background = numArr[2];

						// Page header: sets the viewport, clears earlier content, keeps the scroll
						// position for the end of the page and resets line tracking.
						renderer.setViewport(pageWidth, pageHeight);

						if (renderer.hasContent()) {
							renderer.clearContent();
						}

						scrollX = numArr[3] >>> 20;
						scrollY = numArr[3] & 0xFFFFF;

						// numArr[2], when sent, becomes the focus index.
						if (StringUtil.hasFlag(presentMask[0], 4)) {
							renderer.focusIndex = background;
						}

						renderer.pushBreak();
						renderer.setMargins(0, 0, pageWidth, pageHeight);
						lineY = -1;
						continue;
					}
					case 33: {
						// Anchor definition
						byte[] byteHref = byteArrList[0];
						short anchorId = shortArr[0];
						Object data = findStackValue(shortArr[1]);
						int anchorFlag;

						// A non-zero Integer stored under shortArr[1] replaces the href with
						// wml:anchor and is passed on as the anchor flag.
						if ((anchorFlag = data != null && data instanceof Integer ? ((Integer) data).intValue() : 0) != 0) {
							byteHref = StringUtil.toBytes("wml:anchor");
						}

						byte[] target = byteArrList[2];
						// inlineMode holds when the href equals the request's anchor bytes in
						// length and content.
						inlineMode = byteHref != null && byteHref.length == page.anchorLength && StringUtil.bytesEqual(page.anchorBytes, byteHref);
						byte[] resolved = StringUtil.resolveHref(renderer.baseHref, byteHref);

						lastAnchor = renderer.buildAnchorTag(resolved, target, anchorFlag);
						// Anchors with id 0 serve only as lastAnchor; others can be found later by
						// id.
						if (anchorId != 0) {
							PageLoader.anchorList.addElement(new Object[]{new Integer(anchorId), lastAnchor});
						}
						continue;
					}
					// A command and value pair for dispatchCommand, without the direct-only group.
					case 34:
						processBytes(byteArrList[0], byteArrList[1]);
						continue;
					case 35: {
						// Anchor target
						short anchorId = shortArr[0];
						byte[] byteValue = byteArrList[0];
						byte first = numByteArr[0];
						byte second = numByteArr[1];
						byte[] anchorName = byteArrList[1];

						if (byteValue != null) {
							byteValue = StringUtil.resolveHref(renderer.baseHref, byteValue);
						}
						// The returned index is stored on the stack under anchorId, where forms,
						// selects and post fields find it as an Integer.
						int stackIdent = renderer.pushLinkEntryRaw(byteValue, first, second, anchorName, null);

						PageLoader.anchorList.addElement(new Integer[]{new Integer(anchorId), new Integer(stackIdent)});
						continue;
					}
					case 36: {
						// Post field
						byte[] first = byteArrList[0];
						byte[] second = byteArrList[1];
						short fileRef = shortArr[0];
						byte[] byteData = String.valueOf(shortArr[0]).getBytes();
						Object varReg = findStackValue(fileRef);
						int searchId = varReg != null && varReg instanceof Integer ? ((Integer) varReg).intValue() : 0;

						// Post field values go to the renderer as sent, with the form id from the
						// stack.
						renderer.pushReset(first, byteData, second, searchId);
						continue;
					}
					case 37: {
						// Option of the open select
						byte selected = numByteArr[0];
						byte[] value = byteArrList[0];
						byte[] text = byteArrList[1];

						// Options go to the open select; selected only when the byte is 1.
						renderer.pushOption(selectId, value, text, null, selected == 1);
						continue;
					}
					case 39:
						renderer.setTitleBytes(byteArrList[0]);
						continue;
					// Focus text at a position with no size.
					case 40: {
						byte[] byteParam = byteArrList[0];
						int optX = numArr[0] >>> 20;
						int optY = numArr[0] & 0xFFFFF;
						String label = StringUtil.decode(byteParam);

						startLine(optY);
						renderer.setFocusText(label);
						renderer.setLastChildMargins(optX, optY, 0, 0);
						continue;
					}
					case 112:
						// End of page
						if (foldOpen) {
							renderer.popNode();
						}

						// Ends the layout pass and lays out before scrolling, so the saved
						// position applies to the final layout.
						renderer.endLayoutPass();
						renderer.layout();
						// Bookmarks the page brought (favorec) replace the list once the page is read.
						if (BookmarkScreen.flushPending()) {
							host.refreshFavorites(false);
						}

						// A saved position of 0,0 is not applied.
						if (scrollX > 0 || scrollY > 0) {
							renderer.pageEntries.scrollTo(scrollX, scrollY);
						}
						break;
					default:
						continue;
				}
				// Reached only after command 112, since every other case continues; it ends the
				// script.
				break;
			}
		} catch (Throwable th) {
			// Errors, including the end of input, mark the renderer and finish the request just as
			// a normal end does.
			renderer.stateFlags |= 1;

			if (page != null) {
				page.finish();
			}
			return;
		}

		renderer.stateFlags |= 1;

		if (page != null) {
			page.finish();
		}
	}

	// The page is laid out again in lines (LayoutNode.layout), which keeps no script position: an
	// item the script places below the line before gets a line break first
	private void startLine(int y) {
		// Example: items at y 10, 10 and 30 push one space, before the third; a smaller y pushes
		// none.
		if (lineY >= 0 && y > lineY) {
			renderer.pushSpace();
		}
		lineY = y;
	}

	// Reads one command and its arguments; presence bits go to metaBlock
	private static byte readOpcodeHeader(DataInputStream scriptStream, byte[][] byteArrList, int[] numArr, byte[] numByteArr, boolean[] boolArr, short[] shortArr, byte[] metaBlock) throws IOException {
		// All slots are cleared first so a command never sees arguments of the previous one.
		for (int idx = 0; idx < metaBlock.length; idx++) {
			metaBlock[idx] = 0;
		}

		for (int idx = 0; idx < byteArrList.length; idx++) {
			byteArrList[idx] = null;
		}

		for (int idx = 0; idx < numArr.length; idx++) {
			numArr[idx] = 0;
		}

		for (int idx = 0; idx < numByteArr.length; idx++) {
			numByteArr[idx] = 0;
		}

		for (int idx = 0; idx < boolArr.length; idx++) {
			boolArr[idx] = false;
		}

		for (int idx = 0; idx < shortArr.length; idx++) {
			shortArr[idx] = 0;
		}

		byte opcode = scriptStream.readByte();
		// Header: opcode byte, then an unsigned 16-bit byte count for the arguments.
		int arg_length = scriptStream.readUnsignedShort();

		while (arg_length > 0) {
			byte h = scriptStream.readByte();
			arg_length--;

			// Each argument starts with a byte h whose range selects the kind and whose offset in
			// that range selects the slot; -1 ends the list early, and other negative values
			// consume only that byte.
			if (h == -1) {
				break;
			}

			// 100 and up: a short into shortArr with its bit in metaBlock[1]; 101 fills
			// shortArr[1] and sets bit value 2.
			if (h >= 100) {
				h -= 100;

				short shortVal = scriptStream.readShort();
				arg_length -= 2;

				// Values for slots past the array are still read, so the stream stays aligned.
				if (h >= 0 && h < shortArr.length) {
					shortArr[h] = shortVal;
					metaBlock[1] = (byte) (metaBlock[1] | 1 << h);
				}
			} else if (h >= 80) {
				// 80 to 99: a block, counted as 2 length bytes plus its data; slots 0 to 4, bits
				// in metaBlock[4].
				h -= 80;

				byte[] byteBlock = StringUtil.readBlock((DataInput) scriptStream);
				arg_length -= 2 + byteBlock.length;

				if (h >= 0 && h < byteArrList.length) {
					byteArrList[h] = byteBlock;
					metaBlock[4] = (byte) (metaBlock[4] | 1 << h);
				}
			} else if (h >= 60) {
				// 60 to 79: an int; slots 0 to 6, bits in metaBlock[0].
				h -= 60;

				int int1 = scriptStream.readInt();
				arg_length -= 4;

				if (h >= 0 && h < numArr.length) {
					numArr[h] = int1;
					metaBlock[0] = (byte) (metaBlock[0] | 1 << h);
				}
			} else if (h >= 40) {
				// 40 to 59: a flag with no payload; bits in metaBlock[3].
				h -= 40;

				if (h >= 0 && h < boolArr.length) {
					boolArr[h] = true;
					metaBlock[3] = (byte) (metaBlock[3] | 1 << h);
				}
			} else if (h >= 20) {
				// 20 to 39: one byte; slots 0 to 3, bits in metaBlock[2].
				h -= 20;

				byte formerByte = scriptStream.readByte();
				arg_length--;

				if (h >= 0 && h < numByteArr.length) {
					numByteArr[h] = formerByte;
					metaBlock[2] = (byte) (metaBlock[2] | 1 << h);
				}
			} else if (h >= 0) {
				// Integer arrays are read and dropped
				int intCount = scriptStream.readInt();
				arg_length -= 4;

				// A negative count ends the script with an IOException.
				if (intCount < 0) {
					throw new IOException();
				}

				for (int idx = 0; idx < intCount; idx++) {
					scriptStream.readInt();
					arg_length -= 4;
				}
			}
		}

		return opcode;
	}

	// Registers an image for caching or fills it from the cache
	private final void loadCachedImage(int lowWord, int highWord, int imageId, int resId, int maxAge) {
		// A key needs both words non-zero: high word 1 and low word -1 give 0x1FFFFFFFF.
		Long assetInput = null;

		try {
			if (lowWord != 0 && highWord != 0) {
				assetInput = new Long((long) highWord << 32 | lowWord & 0xffffffffL);
			}

			if (assetInput != null) {
				Object[] httpUrlAssets = ResourceCache.lookup(assetInput);
				long cacheAge;

				// A positive max age registers the image so readPackets caches the bytes that
				// follow; otherwise a cached copy is used now, as plain bytes when bits 8 to 15 of
				// its second meta value equal 1, else as compound data.
				if ((cacheAge = maxAge) > 0L) {
					cachedResources.put(Integer.toString(imageId), new long[]{assetInput, cacheAge});
				} else if (httpUrlAssets != null) {
					if (((((long[]) httpUrlAssets[1])[1] >> 8) & 0xFFL) == 1L) {
						renderer.pageEntries.cacheBytes(resId, (byte[]) httpUrlAssets[0]);
					} else {
						renderer.pageEntries.cacheCompound(resId, (byte[]) httpUrlAssets[0]);
					}
				}
			}
		} catch (Throwable throwable) {
		} finally {
			// The key is released on every path, even when it is null.
			ResourceCache.release(assetInput);
		}
	}

	// Looks up the value stored for an id, newest first
	private static Object findStackValue(int targetId) {
		int sizBlock;

		// Searches from the newest entry, so a later definition of an id hides an earlier one; id
		// -1, an empty stack or no match give null.
		if (targetId != -1 && PageLoader.anchorList != null && (sizBlock = PageLoader.anchorList.size()) != 0) {
			for (int idxBlock = sizBlock - 1; idxBlock >= 0; idxBlock--) {
				Object[] anchorObj = (Object[]) PageLoader.anchorList.elementAt(idxBlock);
				if (((Integer) anchorObj[0]).intValue() == targetId) {
					return anchorObj[1];
				}
			}
			return null;
		}

		return null;
	}
}
