package org.calvovio.server.parameters;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.server.ServerResponse;

public class FileServerParameter extends ServerParameter {

	public static class FileServerParameterBuilder implements ServerParameterBuilder {

		@Override
		public ServerParameter build(Request request, RequestParam requestParam, Type type) {
			// Every parameter of a FILE request is handled here, annotated or not; without an
			// annotation it has a null name and is required.
			if (request.method() == Request.Method.FILE) {
				if (requestParam != null) {
					return new FileServerParameter(requestParam.value(), type, requestParam.required());
				} else {
					return new FileServerParameter(null, type, true);
				}
			}
			return null;
		}
	}

	/**
	 * Returns the InputStream of the first item that is not a form field and {@code null} if none
	 * was found
	 * 
	 * @param items
	 *            File items
	 * 
	 * @return The InputStream of the file
	 * 
	 * @throws IOException
	 */
	private static InputStream getFile(List<FileItem> items) throws IOException {
		for (FileItem item : items) {
			if (!item.isFormField()) {
				// Only the first uploaded file is considered; any further files are ignored.
				return item.getInputStream();
			}
		}

		return null;
	}

	private static FileItem getFileItem(List<FileItem> items) throws IOException {
		for (FileItem item : items) {
			if (!item.isFormField()) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Returns the value of the field with the specified name and {@code null} if it was not found
	 * 
	 * @param items
	 *            File items
	 * @param name
	 *            The name of the field to find
	 * 
	 * @return The string value of the field
	 * 
	 * @throws IOException
	 */
	private static String getValue(List<FileItem> items, String name) throws IOException {
		for (FileItem item : items) {
			// The first item whose field name matches wins, whether it is a form field or a file.
			if (name != null && name.equals(item.getFieldName())) {
				return Streams.asString(item.getInputStream());
			}
		}

		return null;
	}

	public FileServerParameter(String name, Type type, boolean required) {
		super(name, type, required);
	}

	@Override
	public Object getParameterValue(ServerResponse<?> response) throws IOException {
		try {
			List<FileItem> items = response.getFileItems();

			// The declared type decides the source. FileItem or InputStream get the first uploaded
			// file; any other type is parsed from the named form field.
			if (getType().equals(FileItem.class)) {
				return getFileItem(items);
			} else if (getType().equals(InputStream.class)) {
				return getFile(items);
			} else {
				String value = getValue(items, getName());
				return parse(response, value);
			}
		} catch (FileUploadException e) {
			// Wrapped so that upload errors surface through the IOException of the parameter
			// contract.
			throw new IOException(e);
		}
	}
}
