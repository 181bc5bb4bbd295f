/*
 * Runs each stored XML source through one reused SAX reader, whose handler is given the target
 * class and the end name "item". The handler's results are collected in mData. Sources whose uid
 * IMMsgManager marks as removed are skipped. Subclasses decide in parseOver what to keep and
 * whether a source should be dropped from the list. setClass must be called before the first run,
 * because init passes the class to the handler only once. A listener, if set, is told when the
 * loop ends.
 */
package rc.letshow.ui.im.task;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.SAXParserHelper;

public class ParseXmlTask<T> extends Task {
	protected List<T> mData = new ArrayList<>();
	private List<OriReqInfo> mXmlList;
	private XMLReader mXMLReader;
	private SAXParserHelper<T> mHelperHandler;
	private Class mClazz;
	private OnXmlParseListener mListener;

	public ParseXmlTask(List<OriReqInfo> mXmlList, int taskName) {
		super(taskName);
		this.mXmlList = mXmlList;
	}

	private void init() {
		if (mHelperHandler == null) {
			SAXParserHelper<T> helper = new SAXParserHelper<>();
			helper.setClassName(mClazz);
			helper.setEndName("item");
			mHelperHandler = helper;
		}
		if (mXMLReader == null) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			XMLReader xmlreader = null;
			try {
				SAXParser sp = spf.newSAXParser();
				xmlreader = sp.getXMLReader();
				// do not resolve external entities; ignored where the parser lacks the feature
				try {
					xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				xmlreader.setContentHandler(mHelperHandler);
			} catch (Exception e) {
			}
			mXMLReader = xmlreader;
		}
	}

	@Override
	protected void doTask() {
		init();
		if (mXMLReader == null) {
			return;
		}
		// Drops the results of a previous run, so mData holds only this run's entries.
		clear();
		OriReqInfo info;
		String string;
		for (int i = 0; i < mXmlList.size(); i++) {

			info = mXmlList.get(i);
			string = info.xmlString;
			if (IMMsgManager.getInstance().containRemoveUid(info.uid)) {
				continue;
			}
			try {
				mXMLReader.parse(new InputSource(new StringReader(string)));
				List<T> parserList = mHelperHandler.getParserList();
				boolean isOverRepeat = parseOver(parserList, mXmlList.get(i));
				// The source is removed from the list given to the constructor, and i is stepped
				// back so the next entry, now at index i, is not skipped.
				if (isOverRepeat) {
					mXmlList.remove(i);
					i = i - 1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		if (mListener != null) {
			mListener.onXmlParseFinish();
		}
	}

	public void setOnXmlParseListener(OnXmlParseListener l) {
		this.mListener = l;
	}

	public boolean parseOver(List<T> data, OriReqInfo info) {
		if (data != null) {
			mData.addAll(data);
		}
		return false;
	}

	public void setClass(Class clazz) {
		mClazz = clazz;
	}

	public List<T> getParseList() {
		return mData;
	}

	public void clear() {
		mData.clear();
	}

	public void gc() {
		mXmlList.clear();
		mData.clear();
		mData = null;
		mXmlList = null;
	}

	public interface OnXmlParseListener {
		public void onXmlParseFinish();
	}
}
