/*
 * Runs one server or score operation on a background thread, chosen by a task type code, and
 * publishes results through static fields that UI code reads. The constructor pauses
 * SequenceScreen, and run resets the success flag, dispatches the task, then unpauses. The network
 * tasks open a connection through ServerClient, write a command name and arguments, and read an
 * int reply. They close the connection before taking InputHandler.lock to update messageBuffer and
 * the current screen. init must run before any task, because it creates the score indexes that
 * loadScores fills.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

import unity.Bundlet;

// Network background task
public final class ServerTask extends Thread
{
	/**
	 * Selects the work done by run: 11 rate, 12 recommend, 13 nickname, 14 register, 18 resubmit
	 * cache and submit a score, 19 load scores; any other value only pauses and unpauses.
	 */
	private int taskType;
	private String userName;
	private String password;
	/**
	 * Used as the rating for task 11 and as the score for task 18.
	 */
	private int argument;

	// Operator mode
	public static boolean operatorMode = false;
	/**
	 * Zero means no operator; init sets 1, 2 or 3, and register skips sending the password when it
	 * is 3.
	 */
	public static int operatorId = 0;

	// Current player name
	public static StringBuffer playerName = null;

	// Guest mode
	public static boolean guest = false;

	// Results
	public static PackIndex localScores;
	public static PackIndex remoteScores;
	/**
	 * Reset to true at the start of every run; loadScores and cacheScore set it to false when
	 * their step fails.
	 */
	public static boolean success = true;
	/**
	 * Result of the last addHighScore made by cacheScore; a negative value means the score was
	 * written to the cache instead.
	 */
	public static int scoreResult;
	/**
	 * Receives server text from resubmitting a cached score, so messageBuffer keeps the text for
	 * the score just played.
	 */
	public static StringBuffer scoreBuffer = new StringBuffer();

	// Initialize operator mode and player name
	public static final void init(final Bundlet midlet)
	{
		// Operator mode is enabled only when UNITYDEPLOYED parses to a positive integer and
		// OPERATORCOMMUNITY is one of the three known codes; a non-numeric value leaves unity at
		// 0.
		final String deployed = midlet.getAppProperty("UNITYDEPLOYED");
		final String operator = midlet.getAppProperty("OPERATORCOMMUNITY");
		int unity = 0;
		
		if (deployed != null)
		{
			try
			{
				unity = Integer.parseInt(deployed);
			}
			catch (final NumberFormatException exception)
			{
			}
		}
		
		if (unity > 0 && operator != null)
		{
			if (operator.equals("SPR"))
			{
				operatorMode = true;
				operatorId = 1;
			}
			else if (operator.equals("CNG"))
			{
				operatorMode = true;
				operatorId = 2;
			}
			else if (operator.equals("IPC"))
			{
				operatorMode = true;
				operatorId = 3;
			}
		}

		playerName = GameEngine.loadPlayerName();

		// A stored empty name counts as no name, so isAnonymous reports true.
		if (playerName != null && playerName.length() == 0)
		{
			playerName = null;
		}
		
		// Both indexes are created here, and loadScores reads into them, so task 19 depends on
		// init having run.
		localScores = new PackIndex();
		remoteScores = new PackIndex();
	}

	// Returns whether no player name is set
	public static final boolean isAnonymous()
	{
		// Guest mode stores a name, so a guest is not anonymous.
		if (playerName == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// Set guest mode
	public static void loginAsGuest()
	{
		// The guest name is only kept in memory; unlike setName, nothing is saved.
		playerName = new StringBuffer();
		playerName.append("guest");
		guest = true;
	}

	// Set player name
	private static void setName(final StringBuffer name)
	{
		playerName = name;
		// Persisting the name also ends guest mode.
		GameEngine.savePlayerName(playerName);
		guest = false;
	}

	public ServerTask(final int taskType, final String userName, final String password, final int argument)
	{
		this.taskType = taskType;
		this.userName = userName;
		this.password = password;
		this.argument = argument;
		// Set before the thread starts; run clears it once the task returns normally.
		SequenceScreen.paused = true;
	}

	// Thread main function
	public final void run()
	{
		GameEngine.inGame = false;
		success = true;

		switch (taskType)
		{
			case 11:
				rateGame(argument);
				break;
				
			case 12:
				recommendGame();
				break;
				
			case 13:
				chooseNickname();
				break;
				
			case 14:
				register(userName, password);
				break;
				
			case 18:
				// Resubmits any cached score first, and resets scoreResult so a value from an
				// earlier run cannot survive if cacheScore does not reach its assignment.
				loadScoreCache();
				scoreResult = 0;
				cacheScore(argument);
				break;
				
			case 19:
				loadScores();
				break;
		}

		SequenceScreen.paused = false;
	}

	// Submit game rating
	private static void rateGame(final int rating)
	{
		// Sends the rating as a type 1 request and reads one int; a positive reply shows sequence
		// 28, while zero, a negative reply or any failure shows text 73.
		DataOutputStream output = null;
		DataInputStream input = null;
		HttpConnection connection = null;
		int result = 0;

		try
		{
			connection = ServerClient.openConnection();
			output = ServerClient.openOutput(connection, 1);
			output.writeUTF("M7RateGame");
			output.writeInt(rating);
			input = ServerClient.openInput(connection);
			result = input.readInt();
		}
		catch (final Exception exception)
		{
			// Resources are released before taking the UI lock, so the lock is not held while
			// closing the connection.
			ServerClient.closeQuietly(input, output, connection);
			
			synchronized (InputHandler.lock)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(73));
				LoginScreen.showResult(4, SequenceScreen.highlightId, 2);
			}
			
			return;
		}
		catch (final Error error)
		{
			// Errors show the same failure text as exceptions but are then rethrown.
			ServerClient.closeQuietly(input, output, connection);
			
			synchronized (InputHandler.lock)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(73));
				LoginScreen.showResult(4, SequenceScreen.highlightId, 2);
			}
			
			throw error;
		}

		ServerClient.closeQuietly(input, output, connection);

		synchronized (InputHandler.lock)
		{
			if (result <= 0)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(73));
				LoginScreen.showResult(4, SequenceScreen.highlightId, 2);
			}
			else
			{
				// Placeholder 5 is filled with the text of the item last selected before the
				// confirmation sequence loads.
				GameEngine.mainFont.setPlaceholder(5, GameEngine.mainFont.getText(SequenceScreen.lastSelection));
				SequenceScreen.currentCommand = 4;
				SequenceScreen.loadSequence(28);
				GameEngine.needsRepaint = true;
				GameEngine.clearScreen = true;
			}
		}
	}

	// Submit game recommendation
	private static void recommendGame()
	{
		// The first reply int decides the outcome: a positive count shows text 67 and anything
		// else shows text 66.
		DataOutputStream output = null;
		DataInputStream input = null;
		HttpConnection connection = null;
		int count = 0;

		try
		{
			connection = ServerClient.openConnection();
			output = ServerClient.openOutput(connection, 1);
			output.writeUTF("M7RecommendGame");
			input = ServerClient.openInput(connection);
			count = input.readInt();
			
			if (count > 0)
			{
				// The list of strings that follows a positive count is read and discarded only to
				// consume the reply.
				int total = input.readInt();
				for (int i=0; i<total; ++i)
					input.readUTF();
			}
		}
		catch (final Exception exception)
		{
			ServerClient.closeQuietly(input, output, connection);
			
			synchronized (InputHandler.lock)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(66));
				LoginScreen.showResult(4, SequenceScreen.highlightId, 0);
			}
			
			return;
		}
		catch (final Error error)
		{
			ServerClient.closeQuietly(input, output, connection);
			
			synchronized (InputHandler.lock)
			{
				// count may already be positive when the error hits while the list is being read,
				// so the success text can appear before the error is rethrown.
				if (count > 0)
				{
					SequenceScreen.messageBuffer.setLength(0);
					SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(67));
					LoginScreen.showResult(4, SequenceScreen.highlightId, 0);
				}
				else
				{
					SequenceScreen.messageBuffer.setLength(0);
					SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(66));
					LoginScreen.showResult(4, SequenceScreen.highlightId, 0);
				}
			}
			
			throw error;
		}

		ServerClient.closeQuietly(input, output, connection);

		synchronized (InputHandler.lock)
		{
			if (count > 0)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(67));
				LoginScreen.showResult(4, SequenceScreen.highlightId, 0);
			}
			else
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(66));
				LoginScreen.showResult(4, SequenceScreen.highlightId, 0);
			}
		}
	}

	// Look up player nickname
	private static void chooseNickname()
	{
		// lookupUserProp fills nickname: a positive id saves the name and shows sequence 22, 0
		// switches to guest, and -40 shows sequence 23; other values change nothing on screen.
		final StringBuffer nickname = new StringBuffer();
		final int id = ScoreService.lookupUserProp("nickname", nickname);

		synchronized (InputHandler.lock)
		{
			if (id > 0)
			{
				setName(nickname);
				SequenceScreen.current.runCommand(4);
				SequenceScreen.loadSequence(22);
				GameEngine.needsRepaint = true;
				GameEngine.clearScreen = true;
			}
			else if (id == 0)
			{
				loginAsGuest();
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(65));
				LoginScreen.showResult(1, -1, 0);
			}
			else if (id == -40)
			{
				SequenceScreen.current.runCommand(4);
				SequenceScreen.loadSequence(23);
				GameEngine.needsRepaint = true;
				GameEngine.clearScreen = true;
			}
		}
	}

	// Login/registration
	private static void register(final String username, final String password)
	{
		// Sends the username, and the password unless operatorId is 3; a reply of 0 or more counts
		// as success and negative codes select the error text.
		DataOutputStream output = null;
		DataInputStream input = null;
		HttpConnection connection = null;
		int result = 0;

		try
		{
			connection = ServerClient.openConnection();
			output = ServerClient.openOutput(connection, 1);
			output.writeUTF("M7Register");
			output.writeUTF(username);

			if (operatorId != 3)
			{
				output.writeUTF(password);
			}

			input = ServerClient.openInput(connection);
			result = input.readInt();
		}
		catch (final Exception exception)
		{
			ServerClient.closeQuietly(input, output, connection);
			
			synchronized (InputHandler.lock)
			{
				loginAsGuest();
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(65));
				LoginScreen.showResult(1, -1, 0);
			}
			
			return;
		}
		catch (final Error error)
		{
			ServerClient.closeQuietly(input, output, connection);
			
			synchronized (InputHandler.lock)
			{
				loginAsGuest();
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(65));
				LoginScreen.showResult(1, -1, 0);
			}
			
			throw error;
		}

		ServerClient.closeQuietly(input, output, connection);

		if (result >= 0)
		{
			// The name is saved before the lock is taken; the message chosen below depends on
			// operatorId, and messageId stays 0 for operators other than 1 to 4.
			setName(new StringBuffer(username));
			int messageId = 0;

			switch (operatorId)
			{
				case 1:
				case 4:
					messageId = 72;
					break;
				case 2:
					messageId = 100;
					break;
				case 3:
					messageId = 91;
					break;
			}

			synchronized (InputHandler.lock)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(messageId));
				LoginScreen.showResult(1, -1, 0);
				// A second savePlayerName runs here with the contents of entryBuffer rather than
				// username.
				GameEngine.savePlayerName(SequenceScreen.entryBuffer);
			}
		}
		else
		{
			synchronized (InputHandler.lock)
			{
				switch (result)
				{
					// Codes -1003 to -1000 map to texts 71 to 68 and keep the result on screen 31;
					// other negative codes fall back to guest mode.
					case -1003:
						SequenceScreen.messageBuffer.setLength(0);
						SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(71));
						LoginScreen.showResult(4, 31, 0);
						break;
						
					case -1002:
						SequenceScreen.messageBuffer.setLength(0);
						SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(70));
						LoginScreen.showResult(4, 31, 0);
						break;
						
					case -1001:
						SequenceScreen.messageBuffer.setLength(0);
						SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(69));
						LoginScreen.showResult(4, 31, 0);
						break;
						
					case -1000:
						SequenceScreen.messageBuffer.setLength(0);
						SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(68));
						LoginScreen.showResult(4, 31, 0);
						break;
						
					default:
						loginAsGuest();
						SequenceScreen.messageBuffer.setLength(0);
						SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(65));
						LoginScreen.showResult(1, -1, 0);
						break;
				}
			}
		}
	}

	// Request high scores
	private static void loadScores()
	{
		DataInputStream input;
		
		// Fetches the local list with getHighScore(0, 5, null), then the player's own entry with
		// getHighScore(-1, 1, null); if either is null, text 92 is shown and success is false.
		if ((input = ScoreService.getHighScore(0, 5, null)) != null)
		{
			synchronized (InputHandler.lock)
			{
				// Read under the lock because drawing code reads these arrays; read also closes
				// the stream itself.
				localScores.read(input);
			}
			
			ServerClient.closeQuietly(input, null, null);
			GameEngine.needsRepaint = true;

			DataInputStream highScore = ScoreService.getHighScore(-1, 1, null);
			
			synchronized (InputHandler.lock)
			{
				if (highScore != null)
				{
					remoteScores.read(highScore);
				
					// An empty local list shows a dialog with text 82 in place of the list.
					if (localScores.count <= 0)
					{
						success = false;
						SequenceScreen.messageBuffer.setLength(0);
						SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(82));
						// The dialog is 50 pixels smaller than image 62 if it is loaded, or else
						// than the screen; a 240x320 screen gives 190x270.
						int width = GameEngine.screenWidth;
						int height = GameEngine.screenHeight;
						
						if (GameEngine.images[62] != null)
						{
							width = GameEngine.images[62].getWidth();
							height = GameEngine.images[62].getHeight();
						}
						
						GameEngine.showDialog(46, 107, width - 50, height - 50, SequenceScreen.messageBuffer, false, false, false);
					}

					// Keeps the highlighted item as the return target, then runs command 46 and
					// resets the soft keys.
					LoginScreen.pendingTarget = SequenceScreen.highlightId;
					SequenceScreen.current.runCommand(46);
					GameEngine.fullRepaint = true;
					GameEngine.needsRepaint = true;
					InputHandler.clearSoftStates();
					InputHandler.setSoftState(3, 0);
					ServerClient.closeQuietly(highScore, null, null);
					GameEngine.needsRepaint = true;
				}
				else
				{
					SequenceScreen.messageBuffer.setLength(0);
					SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(92));
					LoginScreen.showResult(-1, SequenceScreen.highlightId, 0);
					success = false;
				}
			}
		}
		else
		{
			synchronized (InputHandler.lock)
			{
				SequenceScreen.messageBuffer.setLength(0);
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(92));
				LoginScreen.showResult(-1, SequenceScreen.highlightId, 0);
				success = false;
			}
		}
	}

	// Submit cached score
	private static void loadScoreCache()
	{
		// Reads one int from the "scorecache" record, resubmits it if nonzero, and writes 0 back
		// after a positive reply so it is not sent again. A missing record or a read error is
		// ignored silently.
		ByteArrayInputStream inputStream = null;
		DataInputStream dataInput = null;

		try
		{
			// Open cache
			inputStream = GameEngine.readRecord("scorecache");

			if (inputStream == null)
			{
				// Thrown so that a missing record goes to the same silent catch as a read error.
				throw new IOException();
			}

			// Read cached score
			dataInput = new DataInputStream(inputStream);
			int score = dataInput.readInt();

			// Submit cached score
			if (score != 0)
			{
				final int result = ScoreService.addHighScore(score, null, null, scoreBuffer);

				if (result > 0)
				{
					score = 0;
					ByteArrayOutputStream outputStream = null;
					DataOutputStream output = null;

					try
					{
						// Clear score cache
						outputStream = new ByteArrayOutputStream();
						output = new DataOutputStream(outputStream);
						// 0 marks the cache as empty for the next check.
						output.writeInt(score);
						GameEngine.writeRecord("scorecache", outputStream);
					}
					catch (final IOException e)
					{
					}
					finally
					{
						try
						{
							if (outputStream != null)
							{
								outputStream.close();
								outputStream = null;
							}
							if (output != null)
							{
								output.close();
								output = null;
							}
						}
						catch (final IOException e)
						{
						}
					}
				}
			}
		}
		catch (final IOException e)
		{
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}
				if (dataInput != null)
				{
					dataInput.close();
					dataInput = null;
				}
			}
			catch (final IOException e)
			{
			}
		}
	}

	// Submit score to server
	private static void cacheScore(final int score)
	{
		// Takes and releases the lock with no work inside, so it only waits for any current
		// holder.
		synchronized (InputHandler.lock)
		{
		}
		
		SequenceScreen.messageBuffer.setLength(0);
		// addHighScore writes any server text straight into messageBuffer, which was cleared just
		// before.
		scoreResult = ScoreService.addHighScore(score, null, null, SequenceScreen.messageBuffer);

		// A negative result replaces the server text with text 84 and stores the score in
		// "scorecache" for the next task 18.
		if (scoreResult < 0)
		{
			SequenceScreen.messageBuffer.setLength(0);
			SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(84));
			success = false;
			ByteArrayOutputStream outputStream = null;
			DataOutputStream output = null;

			try
			{
				outputStream = new ByteArrayOutputStream();
				output = new DataOutputStream(outputStream);
				output.writeInt(score);
				GameEngine.writeRecord("scorecache", outputStream);
			}
			catch (final IOException e)
			{
			}
			finally
			{
				try
				{
					if (outputStream != null)
					{
						outputStream.close();
						outputStream = null;
					}
					if (output != null)
					{
						output.close();
						output = null;
					}
				}
				catch (final IOException e)
				{
				}
			}
		}
		else
		{
			// Zero still counts as a failure but keeps the server text; text 85 is used only when
			// the server sent none.
			if (scoreResult == 0)
			{
				success = false;
			}
			
			if (SequenceScreen.messageBuffer.length() == 0)
			{
				SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(85));
			}
		}
	}
}
