package fr.lorvetor.certic.circe;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

/**
 * A circe job has a set of attached files and transformations
 * 
 *
 */
public class CirceJob {
	static Logger logger = CirceLogger.getLogger();

	private transient String uuid = null;
	private transient List<File> filesPaths = new ArrayList<File>();
	private List<CirceTransformation> transformations = new ArrayList<CirceTransformation>();
	private String notify_hook = null;
	private transient File resultFile = null;
	private Path resultsTempDir;
	private File tempJobArchive;

	/**
	 * Add a File to the job
	 * If the File is actually a directory, recursively add files
	 *
	 * @param filePath file path
	 * @return the job
	 */
	public CirceJob addFile(File filePath) {
		// Directories are flattened: only non-directory files are kept. Each one is later stored
		// at the archive root under its bare name, so same-named files from different folders give
		// duplicate entries.
		if (filePath.isDirectory())
			for (File f : filePath.listFiles()) {
				addFile(f);
			}
		else {
			// Duplicates are not filtered; adding the same file twice stores it twice in the
			// archive.
			this.filesPaths.add(filePath);
		}
		return this;
	}

	/**
	 * Add a File from a file path
	 * If the File is actually a directory, recursively add files
	 *
	 * @param filePath file path
	 * @return the job
	 */
	public CirceJob addFile(String filePath) {
		return addFile(new File(filePath));
	}


	/**
	 * Add a CirceTransformation to the Job
	 *
	 * @param transformation the CirceTransformation
	 * @return the job
	 */
	public CirceJob addTransformation(CirceTransformation transformation) {
		this.transformations.add(transformation);
		return this;
	}

	/**
	 * Set job completion notification hook
	 *
	 * @param notifyHook notification hook
	 * @return the job
	 */
	public CirceJob setNotifyHook(String notifyHook) {
		this.notify_hook = notifyHook;
		return this;
	}
	/**
	 * Set circe job uuid
	 *
	 * @param uuid uuid
	 * @return the job
	 */
	public CirceJob setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}
	/**
	  * returns the circe job UUID
     *
	 * @return the uuid
	 */
	public String getUuid() {
		return this.uuid;
	}

	/**
	 * set the job result File
	 * @param f the File
	 * @return the job
	 */
	public CirceJob setResultFile(File f) {
		this.resultFile = f;
		return this;
	}
	/**
	 * returns the result file of the job
	 *
	 * @return the file
	 */
	public File getResultFile() {
		return this.resultFile;
	}

	/**
	 * Make the job Tar Gzip Archive
	 * @return the temporary tar.gz file, or null on failure
	 */
	public File makeArchive() {
		try {
			// The path is kept so removeTempFiles can delete the archive later.
			this.tempJobArchive = File.createTempFile("circe-", ".tar.gz");

            try (FileOutputStream fOut = new FileOutputStream(this.tempJobArchive);
            BufferedOutputStream bOut = new BufferedOutputStream(fOut);
            GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(bOut);
            TarArchiveOutputStream tOut = new TarArchiveOutputStream(gzOut)) {
            // job.json is written first, at the archive root, next to the job files.
            File jobFile = makeJSONJobFile();
            addFileToTarGz(tOut, jobFile, "");
            for (File f : filesPaths)
                addFileToTarGz(tOut, f, "");
            // finish writes the tar trailer; the try closes the streams from outermost to innermost.
            tOut.finish();
            // job.json lives in its own temp directory. The directory delete succeeds only after
            // the file is gone.
            File jobFileParentDir = jobFile.getParentFile();
            jobFile.delete();
            jobFileParentDir.delete();
            }
      }
      catch (Exception e) {
         logger.severe(e.getMessage());
         // On failure null is returned; a partly written temp file stays on disk.
         this.tempJobArchive = null;
      }
		return this.tempJobArchive;
	}
   /**
   	 * Add a file, or a directory recursively, to the tar archive
   	 * under the given base path
   	 */
   	private void addFileToTarGz(TarArchiveOutputStream tOut, File f, String base)
   		      throws IOException {
   		    // Directory entries get a trailing "/" prefix for their children, e.g. dir/a.txt.
   		    String entryName = base + f.getName();
   		    TarArchiveEntry tarEntry = new TarArchiveEntry(f, entryName);
   		    tOut.putArchiveEntry(tarEntry);

   		    if (f.isFile()) {
   		      try (FileInputStream in = new FileInputStream(f)) {
   		        IOUtils.copy(in, tOut);
   		      }
   		      tOut.closeArchiveEntry();
   		    } else {
   		      tOut.closeArchiveEntry();
   		      File[] children = f.listFiles();
   		      if (children != null) {
   		        for (File child : children) {
                       System.out.println(child.getName());
   		             addFileToTarGz(tOut, child, entryName + "/");
   		        }
   		      }
   		    }
   	}

	/**
	 * Writes {"transformations":[...]} plus notify_hook when it is set. Each transformation is
	 * written from its name and description.
	 */
	private File makeJSONJobFile() throws IOException {
		Path tmpDir = Files.createTempDirectory("circe");
		File f = new File(tmpDir.toString() + File.separator + "job.json");
		Map<String,Object> map = new HashMap<String, Object>();
		if (this.notify_hook != null)
		    map.put("notify_hook", this.notify_hook);

		map.put("transformations", this.transformations);

		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(f, map);
		return f;
	}

	/**
	 * The caller owns the returned stream.
	 */
	private TarArchiveInputStream resultArchive() throws CirceClientException
	{
		if (this.getResultFile() != null) {
			try {
				return new TarArchiveInputStream(
					new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(this.getResultFile()))));
			} catch(Exception e){
				throw new CirceClientException(e.getMessage());
			}
		}
		else {
			logger.warning("No job result yet");
			throw new CirceClientException("No job result yet");
		}
	 }
	/**
	 * Decompress in directory the result archive of the Job
	*
	* @return a list of result files on the file system
	*/
	public ArrayList <File> resultFiles() throws CirceClientException {
		ArrayList<File> decompressedFiles = new ArrayList<File>();
		try (TarArchiveInputStream tar = resultArchive()) {
			// Each call makes a new temp directory. Only the latest one is remembered for
			// removeTempFiles.
			this.resultsTempDir = Files.createTempDirectory("circe-");
			TarArchiveEntry entry = null;
			String tempDirPath = this.resultsTempDir.toAbsolutePath().toString();
			while ((entry = tar.getNextTarEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File curfile = new File(tempDirPath, entry.getName());
				// Reject entries that would be extracted outside the temporary directory
				if (!curfile.getCanonicalPath().startsWith(new File(tempDirPath).getCanonicalPath() + File.separator)) {
					throw new CirceClientException("could not decompress archive");
				}
				File parent = curfile.getParentFile();
				if (!parent.exists()) {
				 if (!parent.mkdirs()) {
					throw new CirceClientException("could not decompress archive");
					}
				}
				try (FileOutputStream out = new FileOutputStream(curfile)) {
					// Copies only the current entry, because the tar stream stops at the entry
					// boundary.
					IOUtils.copy(tar, out);
				}

				decompressedFiles.add(curfile);
			}
			return decompressedFiles;
		} catch (IOException e) {
			logger.severe(e.getMessage());
			throw new CirceClientException(e.getMessage());
		}
	}

	/**
	 * Remove temporary files ie uncompressed archive and tar.gz src file
	 */
    public void removeTempFiles()  {
       // Can be called more than once; fields are cleared after each deletion.
       try {
         if (this.resultsTempDir != null) {
            // Deletes the extracted directory recursively.
            FileUtils.forceDelete(this.resultsTempDir.toFile());
            this.resultsTempDir = null;
         }
         if (this.tempJobArchive != null) {
            Files.deleteIfExists(this.tempJobArchive.toPath());
            this.tempJobArchive = null;
         }
         logger.info("Deleted temporary files.");
      }
      catch (IOException e) {
         logger.info("Could not remove temporary files: "+ e.getMessage());
      }

	}
}
