package rc.letshow.ui.im.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one object of the given class for each element named endName, and sets its public String
 * fields from the attributes of that element and from the text of its child elements with the
 * same names. The list starts empty at every document, so one helper can parse many sources.
 */
public class SAXParserHelper<T> extends DefaultHandler {

	private Class mClazz;
	private String mEndName;
	private List<T> mList = new ArrayList<T>();
	private T mCurrent;
	private StringBuilder mText = new StringBuilder();

	public void setClassName(Class clazz) {
		mClazz = clazz;
	}

	public void setEndName(String endName) {
		mEndName = endName;
	}

	/**
	 * The objects of the last parsed document.
	 */
	public List<T> getParserList() {
		return mList;
	}

	@Override
	public void startDocument() throws SAXException {
		mList = new ArrayList<T>();
		mCurrent = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = getName(localName, qName);
		mText.setLength(0);
		if (name.equals(mEndName)) {
			try {
				mCurrent = (T) mClazz.newInstance();
			} catch (Exception e) {
				throw new SAXException(e);
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				setField(getName(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = getName(localName, qName);
		if (mCurrent == null) {
			return;
		}
		if (name.equals(mEndName)) {
			mList.add(mCurrent);
			mCurrent = null;
		} else {
			setField(name, mText.toString());
		}
		mText.setLength(0);
	}

	private static String getName(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}

	/**
	 * Names that are not a public String field of the class are ignored.
	 */
	private void setField(String name, String value) {
		try {
			Field field = mClazz.getField(name);
			if (field.getType() == String.class) {
				field.set(mCurrent, value);
			}
		} catch (Exception e) {
		}
	}
}
